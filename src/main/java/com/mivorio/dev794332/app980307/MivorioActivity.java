/*
 * Base activity that sets up content, up navigation and toolbar colours. onCreate calls the
 * subclass's setContentView, enables the up arrow when isParentReachable allows it, and schedules
 * onDelayedAdLoad one second later; onDestroy cancels that post. onPostCreate resolves the colours
 * and hands them to onToolbarSwatchReady. Selecting home opens the parent found by
 * getParentComponent and then finishes.
 */
package com.mivorio.dev794332.app980307;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens: content view hook, action bar with up navigation to the parent
 * named by getParentClassNamesArray(), the toolbar colours and a delayed ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Created with the activity on the main thread, so it binds to the main looper and the delayed
     * ad load runs there.
     */
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Whether the first class of an activity's parent array is an activity of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        boolean isReachable(Activity activity, String style) {
            return getParentComponent(activity) != null;
        }
    }

    /**
     * Returns null unless the activity is a MivorioActivity whose parent array has a first entry
     * that names an activity known to the package manager in this package; getActivityInfo throws
     * NameNotFoundException otherwise.
     */
    static ComponentName getParentComponent(Activity activity) {
        if (!(activity instanceof MivorioActivity)) {
            return null;
        }
        String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
        if (names == null || names.length == 0) {
            return null;
        }
        ComponentName parent = new ComponentName(activity, names[0]);
        try {
            activity.getPackageManager().getActivityInfo(parent, 0);
            return parent;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The screens inflate their controls after super.onCreate, so the colours are handed on here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttributeResId(this, R.attr.toolbar_theme);
        // Without a toolbar theme, a resource id of 0, the title colour is passed on as -1.
        int titleColor = toolbarTheme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1;
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending post keeps onDelayedAdLoad from running after the activity is
        // destroyed.
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // Navigation is skipped when isParentReachable is false or no parent resolves, but the
        // screen is still finished.
        ComponentName parent = isParentReachable() ? getParentComponent(this) : null;
        if (parent != null) {
            // CLEAR_TOP brings an instance of the parent that is already in the task to the front
            // and closes the activities above it, instead of stacking a new one.
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // finish runs in every case, so up always leaves this screen and the item is reported as
        // handled.
        finish();
        return true;
    }
}
