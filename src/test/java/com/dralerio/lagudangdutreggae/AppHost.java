/*
 * A JUnit rule that builds a fresh app process before each test and takes it down after. before()
 * clears the broadcast manager singleton, starts the media server, sets the shadow player's media
 * info, creates AudioService and AudioCacheService and registers their binders for the bind
 * actions. service() keeps one instance per class, so starts, binds and test calls all reach the
 * same object. run() and until() pump the main looper and hand queued start intents to those
 * instances. close() undoes before(), so a test may call close() and before() again to restart the
 * app.
 */
package com.dralerio.lagudangdutreggae;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the part of Android for the tests and the start command: the app's services are created once,
 * bound screens get their real binders, and every intent a component starts reaches its service, as the
 * system would deliver it. Remote tracks are served by the media server stand-in on the port that
 * tracks.xml names.
 */
final class AppHost extends ExternalResource {
    /**
     * The tests' remote URLs use this same host port; startServer binds to it.
     */
    static final int PORT = 8765;
    Application app;
    AudioService audio;
    AudioCacheService cache;
    /**
     * One live instance per service class, filled lazily by service() and emptied by close() once
     * each instance is destroyed.
     */
    private final Map<Class<? extends Service>, Service> services = new HashMap<>();
    /**
     * Every screen opened by launch(), kept so that close() can pause, stop and destroy them in
     * order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    MediaServer server;
    /**
     * Grows with every delivered start, so each onStartCommand call gets a new start id; close()
     * does not reset it.
     */
    private int startId;

    @Override
    protected void before() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // Each test is a new app process: screens left open by an earlier test hear none of its broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = startServer();
        // Robolectric's player prepares any source it is given; a track lasts ten seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The services must exist before bindable runs, because it registers the binder their
        // onBind returns.
        audio = (AudioService) service(AudioService.class);
        cache = (AudioCacheService) service(AudioCacheService.class);
        bindable(audio, "com.dralerio.lagudangdutreggae.audio.action.START",
                "com.dralerio.lagudangdutreggae.audio.action.PLAY");
        bindable(cache, "com.example.lagudangdutreggae.AudioCache.action.START");
    }

    /** Other test runs on this machine may hold the port for a while: wait for it (two minutes at most). */
    private static MediaServer startServer() throws IOException {
        // The deadline is fixed once, before the first try; only a BindException is retried, and
        // any other IOException from start ends the wait at once.
        for (long end = System.currentTimeMillis() + 120000; ; ) {
            try {
                return MediaServer.start(new File("stubs/media"), PORT);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException stop) {
                    // An interrupt ends the wait and rethrows the bind failure.
                    throw e;
                }
            }
        }
    }

    /**
     * Ends the app as its process would end: its services are destroyed, so none of them hears a later
     * test's broadcasts, the service starts not yet delivered go, its screens are closed, and the static
     * playlists and cache index go.
     */
    @Override
    protected void after() {
        close();
    }

    void close() {
        // Screens close before the services are destroyed, in the order they were opened.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        shadowOf(app).clearStartedServices();
        // These statics outlive the Robolectric application between tests, so they are reset by
        // hand.
        Audio599893_PlaylistManager.setCurrentPlaylist(null);
        Audio599894_PlaylistManager.setCurrentPlaylist(null);
        Audio599895_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        server.stop();
    }

    private void bindable(Service service, String... actions) {
        // onBind is given a null intent; the one binder it returns is registered for every listed
        // action, so each bind reaches this instance.
        IBinder binder = service.onBind(null);
        for (String action : actions) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, service.getClass()),
                    new ComponentName(app, service.getClass()), binder);
        }
    }

    /**
     * Builds and creates the service on first use; every later call, start and bind gets that same
     * instance.
     */
    Service service(Class<? extends Service> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return service;
    }

    /** Opens a screen as the launcher does. */
    <T extends Activity> T launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(app, screen));
        // setup() takes the screen through create, start, resume and visible, so it is showing on
        // return.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Delivers started services and runs the main thread until the condition holds (10 s at most). */
    boolean until(BooleanSupplier condition) {
        // The deadline is checked only after a pass, so the condition is always tried at least
        // once.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt counts as a timeout.
                return false;
            }
        }
    }

    /** Delivers every started-service intent and runs the main thread until it is idle. */
    void run() {
        // At most twenty deliveries per call, so a chain of starts is followed that far; any
        // intent still queued waits for the next call.
        for (int i = 0; i < 20; i++) {
            // The looper runs before each read, so intents posted by pending main-thread work are
            // queued first; a return on null leaves the main thread idle.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                service(type).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The item of a group in the context menu of a row, built as a long press builds it. */
    MenuItem contextItem(Activity screen, int position, int group) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Waits for the adapter to hold the row; the wait's result is not checked here.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.measure(0, 0);
        // A 5000-pixel height lays out rows far down the list; findViewByPosition finds only rows
        // that are laid out.
        list.layout(0, 0, 1080, 5000);
        View row = list.getLayoutManager().findViewByPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row.createContextMenu(menu);
        // The first item in the group wins.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("No context menu group " + group + " at row " + position);
    }
}
