/*
 * Sets a RecyclerView with ColumnGridLayoutManager, given two columns, as an activity's content
 * under screen qualifiers, and reads the span count after layout. On a 1024dp-wide xlarge screen
 * it becomes 6, including after the view is detached and attached again. On a 360dp phone screen
 * it stays 2.
 */
package com.elrizo.JonitaGandhiSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static RecyclerView recyclerViewShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        activity.setContentView(recyclerView);
        // Idling the main looper runs the layout pass that sets the span count before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private static int spanCountShown() {
        return ((ColumnGridLayoutManager) recyclerViewShown().getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge")
    public void tabletTakesTheSpanCountNearestThePhoneColumnWidth() {
        // the ideal column is 360dp / 2 = 180dp; of 1024dp, 6 columns of 170dp come nearest
        assertEquals(6, spanCountShown());
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge")
    public void tabletKeepsItsSpanCountWhenAttachedAgain() {
        RecyclerView recyclerView = recyclerViewShown();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();

        // Removing and re-adding the view detaches and reattaches the layout manager, which must
        // not change the count it chose.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(6, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheGivenSpanCount() {
        assertEquals(2, spanCountShown());
    }
}
