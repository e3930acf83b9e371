/*
 * launches the app's screen on Robolectric with native graphics and checks two things: the order
 * of the playlist manager's local broadcasts, which collect in managerBroadcasts, and the text
 * AppHost.describe gives for the screen. setUp starts the ShoutcastServer stub and the AppHost
 * before registering the receiver, because the receiver is bound to host.app. tearDown closes them
 * in the same order. The one test then destroys the first activity, clears the list and launches
 * again, expecting the list saved by the first start to be loaded instead of expanded anew.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.shoutcast.ShoutcastServer;

/**
 * the app's start: the launcher opens the screen, which shows the sample playlist. Run alone
 * (see the README's Start) it prints what the screen shows and saves a picture of it in
 * target/screen.png, with the stream server of stubs/ on the port that stream.port names.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * prefix of every manager action; the receiver strips it together with "broadcast.", so
     * managerBroadcasts holds bare names such as PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.obderio.jaloux.Audio452224.PlaylistManager.";

    private final List<String> managerBroadcasts = new ArrayList<>();
    private AppHost host;
    private ShoutcastServer server;

    @Before
    public void setUp() throws Exception {
        // the stream.port system property picks the port; without it 0 is passed, and the address
        // printed later is read back through getPort.
        server = new ShoutcastServer(Integer.getInteger("stream.port", 0), new File("stubs/files"));
        host = new AppHost();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        // an intent carrying CATEGORY_DEFAULT matches only a filter that lists it, while one
        // without categories still matches, so adding it here loses nothing.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // e.g. ...PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED; no
                // other shape can arrive, since the filter names only these five actions.
                managerBroadcasts.add(intent.getAction().substring(MANAGER.length() + "broadcast.".length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
        server.stop();
    }

    @Test
    public void launcherOpensTheSamplePlaylist() throws Exception {
        ActivityController<Audio452224> first = host.launch();
        // PLAYLIST_SAVED is the last broadcast of a fresh start, so waiting for it means the list
        // was expanded and written before the screen is described.
        host.until(() -> managerBroadcasts.contains("PLAYLIST_SAVED"));
        Audio452224 screen = first.get();
        String shown = AppHost.describe(screen);
        System.out.println("Stream server: http://localhost:" + server.getPort() + "/\n" + shown);
        // the picture takes the decor view's current size, and the target directory must already
        // exist or FileOutputStream throws.
        save(screen.getWindow().getDecorView(), new File("target/screen.png"));

        // on a first start no saved file exists, so the manager reports NOT_LOADED, then expands
        // the sample list, then saves it, in that order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertTrue(shown, shown.startsWith("Title: Audio\nRow 1: Morning Tone\nRow 2: Evening Tone\nRow 3: Remote Tone\nRow 4: Live Radio\n"));
        assertTrue(shown, shown.contains("[Shuffle] [Prev] [Play] [Next] [Repeat]"));

        // a second start reads the list the first one saved.
        first.pause().stop().destroy();
        host.settle();
        managerBroadcasts.clear();
        Audio452224 again = host.launch().get();
        // any first broadcast ends the wait; the assert below then requires it to be
        // PLAYLIST_LOADED, which shows the file from the first start was read.
        host.until(() -> !managerBroadcasts.isEmpty());
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertTrue(AppHost.describe(again).contains("Row 4: Live Radio"));
    }

    private static void save(View view, File file) throws Exception {
        // ARGB_8888 uses four bytes per pixel; a view with zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
