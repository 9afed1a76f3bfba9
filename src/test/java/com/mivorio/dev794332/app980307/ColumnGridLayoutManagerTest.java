/*
 * Checks that ColumnGridLayoutManager works out its span count from the width of its RecyclerView.
 * A list 1600 wide, created with 3 columns, keeps 3 until a layout pass runs and then has 4. It
 * keeps 4 after being detached and attached again at the same width.
 */
package com.mivorio.dev794332.app980307;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    /**
     * The comment's example: target width 1200 (the app's target_grid_width at mdpi) and 3
     * default columns give 400 per column, so a 1600 wide list gets 4 columns.
     */
    @Test
    public void columnCountFollowsTheListWidth() {
        // A bare Activity hosts the list, so only the given layout params decide its width.
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recycler.setLayoutManager(layoutManager);
        // The 1600 is in pixels at Robolectric's default mdpi density, where the javadoc's 1200
        // target applies.
        root.addView(recycler, new FrameLayout.LayoutParams(1600, 500));
        assertEquals(3, layoutManager.getSpanCount());

        // Idling the main looper runs the pending layout, and that is when the count is
        // recomputed.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4, layoutManager.getSpanCount());
        // Detached and attached again at the same width, it keeps its count.
        root.removeView(recycler);
        root.addView(recycler, new FrameLayout.LayoutParams(1600, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, layoutManager.getSpanCount());
    }
}
