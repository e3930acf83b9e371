/*
 * Does the system's work for Audio452224 in Robolectric tests. The constructor sets up the media
 * player shadow, external storage and the media provider, and registers the two services for
 * binding. launch or open then starts the screen, and settle and until pump started-service
 * intents and the main looper by hand, since Robolectric does not deliver them itself. Services
 * are created lazily, once per class name, and shared by binding and by started intents; close
 * must be called at the end of each test.
 */
package com.obderio.jaloux;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * the app's host under Robolectric: does what Android does for the app on a phone. It keeps one
 * instance of each service, hands it every intent started for it, lets the screen bind
 * AudioService and AudioCacheService, and gives every track that Robolectric's media player
 * stand-in is asked to play a length.
 */
final class AppHost {
    /**
     * Every track reports this length, 180000 ms, which TimeFormatter shows as "3:00".
     */
    static final int TRACK_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so binding and started intents reach the same instance.
     */
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<Audio452224>> screens = new ArrayList<>();
    /**
     * Incremented before each delivery, so the first start id is 1.
     */
    private int startId;

    AppHost() {
        // The second MediaInfo argument is the preparation delay; 0 makes every track ready at
        // once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // With storage mounted, SetRingtoneService can write its copy into the public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric's FakeMediaProvider refuses _data (scoped storage, SDK 29 and up); this app
        // targets 28, so on a phone MediaStore takes it: the plain content resolver stands in.
        ShadowContentResolver.registerProviderInternal("media", null);
        // the screen binds AudioService with its START or PLAY intent, AudioCacheService with a plain one.
        bindable(new Intent("com.obderio.jaloux.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.obderio.jaloux.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) {
        ComponentName name = intent.getComponent();
        // The service is created here, before any screen exists, and its onBind runs once per
        // intent; the same binder is handed to every later bind of that intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service(name.getClassName()).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                // buildService(...).create() runs only onCreate; onStartCommand is left to until.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return (T) service;
    }

    /**
     * opens the app as the launcher does and runs it until it has nothing left to do.
     */
    ActivityController<Audio452224> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible before
        // settle runs its queued work.
        ActivityController<Audio452224> controller = Robolectric.buildActivity(Audio452224.class, launcher).setup();
        screens.add(controller);
        settle();
        return controller;
    }

    /**
     * closes the screens still open and ends the services, as Android does when the app goes:
     * their local receivers would otherwise outlive the test.
     */
    void close() {
        for (ActivityController<Audio452224> screen : screens) {
            // Screens the test already destroyed are skipped.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (Service service : services.values()) {
            // onDestroy is called directly, just as until calls onStartCommand directly.
            service.onDestroy();
        }
    }

    /**
     * opens the app and waits until the screen lists the sample playlist's four tracks.
     */
    Audio452224 open() {
        Audio452224 screen = launch().get();
        // Four children means the adapter has bound a row for each of the four tracks.
        until(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() == 4);
        return screen;
    }

    static View row(Audio452224 screen, int index) {
        // Child indexes match adapter positions only while the list is not scrolled, since
        // getChildAt counts only laid-out rows.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    static String text(Audio452224 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * runs the app until nothing has happened for a while.
     */
    void settle() {
        long quietSince = System.currentTimeMillis();
        // done never holds, so the loop ends after 500 ms with no started intent and an idle
        // looper, or at the ten-second limit.
        until(() -> false, quietSince);
    }

    /**
     * runs the app (started intents delivered, the main thread's queue run, background work given
     * time) until done holds; fails after ten seconds.
     */
    void until(BooleanSupplier done) {
        // -1 turns off the quiet exit, so only done or the time limit ends the loop; done is
        // checked again because the loop also returns on timeout or interrupt.
        until(done, -1);
        if (!done.getAsBoolean()) {
            throw new AssertionError("the app did not get there in time");
        }
    }

    private void until(BooleanSupplier done, long quietSince) {
        // The ten seconds count from this call, not from the last activity.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            // Started intents are handled first, one per pass, in the order they were started; the
            // looper runs only when none is waiting.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // Robolectric lists the intents the screen binds with among the started ones.
                if (!isBindIntent(intent)) {
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                }
                // A delivered or skipped intent restarts the quiet clock, as a looper run does
                // below.
                quietSince = System.currentTimeMillis();
            } else if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            } else if (quietSince >= 0 && System.currentTimeMillis() - quietSince > 500) {
                return;
            } else {
                try {
                    // The sleep gives background threads time to post their results to the main
                    // looper.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored for the caller; until(done) then fails unless
                    // done already holds.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private static boolean isBindIntent(Intent intent) {
        String name = intent.getComponent().getClassName();
        // With no action, only AudioCacheService's intent counts as a bind; with an action, only
        // START does. So a PLAY intent still reaches AudioService's onStartCommand, even though it
        // is also registered for binding.
        return intent.getAction() == null ? name.equals(AudioCacheService.class.getName())
                : intent.getAction().equals("com.obderio.jaloux.audio.action.START");
    }

    /**
     * what the screen shows: its title, the rows of the list and the media controls.
     */
    static String describe(Audio452224 screen) {
        // The result is "Title: ..." on the first line, then one "Row n: ..." line per laid-out
        // row, then "Controls:" followed by every visible control on one line.
        StringBuilder text = new StringBuilder("Title: ").append(screen.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row view is cast to TextView, so the row layout's root must be a TextView.
            text.append("Row ").append(i + 1).append(": ").append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        text.append("Controls:");
        describeControls(screen.findViewById(R.id.music_controls), text);
        return text.append('\n').toString();
    }

    private static void describeControls(View view, StringBuilder text) {
        // A view that is not visible leaves its whole subtree out of the description.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ImageButton) {
            // A button is named by its content description, and a disabled one gets " (off)"; e.g.
            // a disabled button described as X prints " [X (off)]".
            text.append(" [").append(view.getContentDescription()).append(view.isEnabled() ? "]" : " (off)]");
        } else if (view instanceof TextView && view.getId() != View.NO_ID) {
            text.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view instanceof android.widget.SeekBar) {
            android.widget.SeekBar bar = (android.widget.SeekBar) view;
            // Example: progress 30 of 180 prints " seek 30/180".
            text.append(" seek ").append(bar.getProgress()).append('/').append(bar.getMax());
        } else if (view instanceof ViewGroup) {
            // Other view groups are walked depth-first in child order; any other leaf view adds
            // nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describeControls(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
