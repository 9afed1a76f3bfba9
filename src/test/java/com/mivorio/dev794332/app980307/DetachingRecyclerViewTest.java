/*
 * Checks under Robolectric that DetachingRecyclerView lets go of its adapter once it leaves the
 * window. The view gets a linear layout manager and a three-row adapter, and is added to the root
 * of a resumed activity. Its adapter must be null after the view is removed from that root.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void adapterIsDroppedWhenTheViewLeavesTheWindow() {
        // setupActivity takes the activity through create, start and resume, so the root set below
        // is attached to a window and addView and removeView really attach and detach the view.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        root.addView(recycler);
        // The adapter must still be set while the view is attached, so a null after removal can
        // only come from the detach.
        assertNotNull(recycler.getAdapter());

        root.removeView(recycler);

        assertNull(recycler.getAdapter());
    }
}
