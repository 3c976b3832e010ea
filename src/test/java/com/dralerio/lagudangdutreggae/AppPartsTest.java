/*
 * Checks parts of the app outside the main flows: Glide's decode format, the list's adapter
 * release and Up on each screen. The last two build an AppHost by hand and call before() and
 * close() themselves, since no rule is declared.
 */
package com.dralerio.lagudangdutreggae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppPartsTest {
    /** Glide starts with the module the manifest names, which makes it decode as ARGB_8888. */
    @Test
    public void glideAppliesTheAppsModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public, so it is reached by reflection.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
    }

    /** The screen's list is a DetachingRecyclerView, which drops its adapter when detached. */
    @Test
    public void listDropsItsAdapterWhenDetached() throws Exception {
        AppHost host = new AppHost();
        host.before();
        // Built directly rather than through launch, so close() leaves this screen open and the
        // test destroys it itself.
        ActivityController<Audio599893> controller = Robolectric.buildActivity(Audio599893.class).setup();
        host.close();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }

    /** Up shows and is taken on the screens whose parent, Audio599893, is reachable; Audio599893 has none. */
    @Test
    public void upLeadsToTheParentScreen() throws Exception {
        AppHost host = new AppHost();
        host.before();
        try {
            for (Class<? extends AppCompatActivity> type : Arrays.asList(Audio599893.class, Audio599894.class, Audio599895.class)) {
                AppCompatActivity screen = host.launch(type);
                // Only Audio599893 lacks Up.
                boolean up = type != Audio599893.class;
                assertEquals(up, (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
                // The screen returns true only when it handles the home item.
                assertEquals(up, screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
            }
        } finally {
            // No rule closes the host, so finally does it even when an assertion fails.
            host.close();
        }
    }
}
