/*
 * Opens each of the three screens in one app process and checks its title string, the play button,
 * the seek bar and its exact track count. check waits up to AppHost's ten seconds for the adapter
 * to reach that count before it reads the rows.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenScreenTest {
    @Rule
    public final AppHost host = new AppHost();

    /** Each screen opens with its title, the player controls and its playlist's tracks. */
    @Test
    public void eachScreenShowsTitleControlsAndTracks() {
        check(host.launch(Audio599893.class), R.string.Audio599893_activity_title, "Sunrise", 3);
        // The expandable screens load their saved playlist, find none and expand the remote list.
        check(host.launch(Audio599894.class), R.string.Audio599894_activity_title, "island_breeze", 5);
        check(host.launch(Audio599895.class), R.string.Audio599895_activity_title, "sunset_dub", 6);
    }

    private void check(Activity screen, int title, String someTrack, int tracks) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The count must match exactly, so a list that is still filling keeps the wait going.
        assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == tracks));
        assertEquals(screen.getString(title), screen.getTitle().toString());
        assertNotNull(screen.findViewById(R.id.play));
        assertNotNull(screen.findViewById(R.id.seekbar));
        list.measure(0, 0);
        // Only laid-out rows are children, so someTrack must be among the rows that fit in 1920
        // pixels.
        list.layout(0, 0, 1080, 1920);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('\n');
        }
        // The joined titles serve as the failure message.
        assertTrue(rows.toString(), rows.toString().contains(someTrack));
    }
}
