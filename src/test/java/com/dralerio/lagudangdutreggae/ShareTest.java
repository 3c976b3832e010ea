/*
 * Checks that each screen shares through an ACTION_SEND intent. The Share context item for row 1,
 * built as a RoboMenuItem in group 4, must send a "Listening to" text that ends with the remote
 * file's address. The options menu's Share must send the title of the track that is playing. After
 * each screen the stop action is sent to host.audio to end the playback.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public final AppHost host = new AppHost();

    /** A row's Share (group 4) and the options menu's Share send what is chosen or playing. */
    @Test
    public void sharesTheChosenTrackAndWhatIsPlaying() {
        for (Class<? extends Activity> type : new Class[] {Audio599893.class, Audio599894.class, Audio599895.class}) {
            Activity screen = host.launch(type);
            RecyclerView list = screen.findViewById(R.id.recycler);
            // More than one row is needed because the row shared is the second.
            assertTrue(host.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1));

            // The item id is the row position, 1.
            RoboMenuItem row = new RoboMenuItem(1);
            row.setGroupId(4);
            screen.onContextItemSelected(row);
            String text = shared(screen);
            // The second row is a remote file, whose address is shared too.
            assertTrue(text, text.startsWith("Listening to ") && (text.endsWith("http://localhost:8765/files/island_breeze.ogg")
                    || text.endsWith("http://localhost:8765/files/sunset_dub.ogg")));

            ((TrackListAdapter.TrackClickListener) screen).onTrackClick(0);
            // The options menu's Share is used only after host.audio reports that it is playing.
            assertTrue(host.until(() -> host.audio.isPlaying()));
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
            String title = (String) ((TrackListAdapter) list.getAdapter()).getItem(0).title;
            assertEquals(screen.getString(R.string.listening_to, title), shared(screen));
            host.audio.onStartCommand(new Intent(host.audio.getStopAction(), null, screen, AudioService.class), 0, 99);
        }
    }

    /**
     * Takes the next activity the screen started, checks that it is a send intent and returns its
     * text.
     */
    private static String shared(Activity screen) {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
