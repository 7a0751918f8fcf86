package com.elrizo.JonitaGandhiSongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static int spanCountShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-xlarge")
    public void tabletTakesTheSpanCountNearestThePhoneColumnWidth() {
        // the ideal column is 360dp / 2 = 180dp; of 1024dp, 6 columns of 170dp come nearest
        assertEquals(6, spanCountShown());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phoneKeepsTheGivenSpanCount() {
        assertEquals(2, spanCountShown());
    }
}
