/*
 * Checks that the package's launch intent opens MainActivity, whose list shows fifteen podcast
 * titles from Podcast28107 to Podcast28121, and that clicking a row starts that podcast's screen.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherListsThePodcastsAndOpensTheOneChosen() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // The list is taken as the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(15, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Podcast28107_activity_title), list.getAdapter().getItem(0));
        assertEquals(activity.getString(R.string.Podcast28121_activity_title), list.getAdapter().getItem(14));

        // Position 2 is expected to open Podcast28109, two past the first, Podcast28107.
        shadowOf(list).performItemClick(2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.welmebex.Anasheed_Mishari_Alafasy.Podcast28109", started.getComponent().getClassName());
    }
}
