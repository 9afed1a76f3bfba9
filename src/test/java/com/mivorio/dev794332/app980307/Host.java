/*
 * Its constructor reads the package's services from the manifest, creates one ServiceController
 * for each and keeps them by class name. For every service whose onBind returns a binder, it
 * registers bind intents with the shadow application, so bindService calls from the screens
 * receive that binder. runUntil then loops: it drains the intents queued by startService and runs
 * onStartCommand for those that aren't bind intents. Each round also idles the main looper and
 * polls the caller's condition. stop destroys every controller.
 */
package com.mivorio.dev794332.app980307;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the Android host's part under Robolectric: creates each service of the manifest once, hands
 * its binder to the screens' bindService intents (no action, or the player's START action), and
 * delivers the intents given to startService.
 */
final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by the manifest's class name, the same string get() and runUntil look up, so a service
     * reaches neither unless it is listed in the manifest.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * FilterComparison compares action, data, type, component and categories but not extras, so a
     * started intent that matches a registered bind intent counts as a binding whatever its
     * extras.
     */
    private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
    /**
     * Incremented before each delivery, so the first startCommand gets id 1 and ids keep rising
     * for the life of this Host.
     */
    private int startId;

    Host() throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // create() runs each service's onCreate here, once per Host, before any screen binds.
            ServiceController<? extends Service> controller = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class)).create();
            services.put(info.name, controller);
            ComponentName component = new ComponentName(app, info.name);
            // onBind is called once with a bare component intent, and that same binder is then
            // handed out for both bind actions.
            IBinder binder = controller.get().onBind(new Intent().setComponent(component));
            // The null entry yields an intent with no action, the form a plain bindService uses.
            for (String action : new String[] {null, app.getPackageName() + ".audio.action.START"}) {
                Intent bind = new Intent(action).setComponent(component);
                // A service whose onBind returns null gets no bind registration, so every intent
                // started for it is delivered by runUntil.
                if (binder != null) {
                    bindIntents.add(new Intent.FilterComparison(bind));
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
                }
            }
        }
    }

    /** Destroys the services, so none of their receivers stays with LocalBroadcastManager. */
    void stop() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    <S extends Service> S get(Class<S> serviceClass) {
        // Throws a NullPointerException for a class that isn't among the manifest's services.
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }

    /** Runs started services and main-thread work until done() holds, for at most 10 s. */
    boolean runUntil(Callable<Boolean> done) throws Exception {
        // Deadline of 10000 ms of wall-clock time; with the 20 ms sleep per round that is at most
        // about 500 rounds when the condition never holds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            Intent intent;
            // Started intents are drained before the looper idles; any that the idled work starts
            // are picked up in the next round.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Intents equal to a registered bind intent are left out, so they never reach
                // onStartCommand.
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    // The controller is found by the intent's component class name, so only
                    // explicit intents for manifest services can be delivered here.
                    services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            // The sleep lets work on other threads advance between polls of the condition.
            Thread.sleep(20);
        }
        return false;
    }
}
