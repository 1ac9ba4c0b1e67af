package com.welmebex.Anasheed_Mishari_Alafasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import feedserver.FeedServer;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the host's part for the app under Robolectric, which only records what the app starts: a
 * started service is created once and gets each intent (IntentService workers run on their own
 * threads), and binding AudioService or AudioCacheService hands over the running service. Every
 * media source plays 10 s after 100 ms of preparing. The feeds come from the stand-in server on
 * the port the podcast arrays name.
 */
final class Host {
    static final String P = "com.welmebex.Anasheed_Mishari_Alafasy.";
    private static FeedServer feeds;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;
    /** The action of every service start the app made, in order. */
    final List<String> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    Host() throws IOException {
        startFeeds();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // The cache indexes live in a static registry, which outlives a test.
        AudioCacheService.registerCache("audio_cache.dat", null);
        for (String number : PodcastScreenTest.SCREENS) {
            AudioCacheService.registerCache("Podcast" + number + "_cache.dat", null);
        }
        bindable(AudioCacheService.class, P + "AudioCache.action.START");
        bindable(AudioService.class, P + "audio.action.START", P + "audio.action.PLAY");
    }

    static void startFeeds() throws IOException {
        if (feeds == null) {
            feeds = new FeedServer(new File("stubs/feeds"), 8631);
        }
    }

    static void stopFeeds() {
        feeds.stop();
        feeds = null;
    }

    private void bindable(Class<? extends Service> type, String... actions) {
        Service service = controller(type, new Intent(actions[0], null, app, type)).get();
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type, Intent intent) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            running.put(type, controller);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) running.get(type).get();
    }

    /** Hands the started services their intents and runs the main looper until done holds. */
    void run(BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                started.add(intent.getAction());
                controller(type, intent).withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    //  The screens
    //---------------------------------------------------------------------------------------------

    static Class<? extends Activity> screen(String number, String suffix) throws ClassNotFoundException {
        return Class.forName(P + "Podcast" + number + suffix).asSubclass(Activity.class);
    }

    /** Starts a screen; destroy() ends it, so that none hears a later test's broadcasts. */
    ActivityController<? extends Activity> open(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** Starts a podcast screen and waits until its list shows the episodes. */
    ActivityController<? extends Activity> openList(String number) throws Exception {
        ActivityController<? extends Activity> controller = open(screen(number, ""), null);
        final RecyclerView list = list(controller.get());
        run(() -> (list.getAdapter() != null) && (list.getAdapter().getItemCount() > 0) && (list.getChildCount() > 0));
        return controller;
    }

    static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    static String rowText(Activity activity, int position, int viewId) {
        View row = list(activity).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    static MenuItem option(Activity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** The context menu a long press on the row builds. */
    static Menu contextMenu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list(activity).findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        return menu;
    }

    /** The item of a context menu's group, or null. */
    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void destroy() {
        ShadowMediaPlayer.resetStaticState();
        for (ActivityController<? extends Activity> controller : screens) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
    }
}
