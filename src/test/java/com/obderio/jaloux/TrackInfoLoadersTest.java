/*
 * Runs the three loaders as real AsyncTasks with this test as their handler: each callback stores
 * its value in result, and run() polls until a value arrives. The live stream and remote loaders
 * talk over loopback to a fresh ShoutcastServer, made before each test on a free port. The asset
 * loader reads a descriptor from the app's assets.
 */
package com.obderio.jaloux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.shoutcast.ShoutcastServer;

/**
 * the track info loaders against the stand-in stream server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest implements MetadataLoader.ShoutcastMetadataHandler, AudioAsyncTaskHandler {
    private ShoutcastServer server;
    private String base;
    private Object result; // what the handler was given: metadata, a length, or an error code
    private boolean error;

    @Before
    public void startServer() throws Exception {
        // Port 0 makes the server pick a free port; base is built from the port it got.
        server = new ShoutcastServer(0, new File("stubs/files"));
        base = "http://127.0.0.1:" + server.getPort();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Override
    public void onSuccess(StreamMetadata metadata) {
        result = metadata;
    }

    @Override
    public void onSuccess(long count) {
        result = count;
    }

    @Override
    public void onError(long code) {
        // The code is boxed to Long, so the checks compare it with -1L or 404L, not with an int.
        result = code;
        error = true;
    }

    /** runs the task, then idles the main looper until its onPostExecute has told this test. */
    @SafeVarargs
    private final <P> Object run(AsyncTask<P, ?, ?> task, P... params) throws InterruptedException {
        result = null;
        error = false;
        task.execute(params);
        // Waits at most 10 s, idling every 10 ms. result == null is the only test for being done,
        // so a handler given null times out and run returns null.
        for (long end = System.currentTimeMillis() + 10000; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void liveStreamStatusCountsConnectedListenerAndKeepsCommasInSongTitle() throws Exception {
        // The status page lists its fields comma-separated with the title last, so a title
        // containing commas checks that the loader keeps the rest of the line whole.
        server.title = "Tone, live, on air";
        HttpURLConnection listener = (HttpURLConnection) new URL(base + "/").openConnection();
        // The server counts a listener before it sends headers, so once this first byte arrives
        // the count is already 1.
        listener.getInputStream().read();
        StreamMetadata metadata = (StreamMetadata) run(new MetadataLoader(this), base + "/");
        listener.disconnect();
        assertEquals(1, metadata.currentListeners);
        assertEquals(1, metadata.peakListeners);
        assertEquals(1, metadata.uniqueListeners);
        // Stream status is always 1 in the stub; the 32 and 64 below are its default maxListeners
        // and bitrate.
        assertEquals(1, metadata.status);
        assertEquals(32, metadata.maxListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("Tone, live, on air", metadata.getSongTitle());
    }

    @Test
    public void serverThatIsDownGivesErrorMinusOne() throws Exception {
        server.stop();
        // A stopped server refuses the connection, and both loaders report that as error -1.
        assertEquals(-1L, run(new MetadataLoader(this), base + "/"));
        assertTrue(error);
        assertEquals(-1L, run(new RemoteMetadataLoader(this), base + "/files/track3.wav"));
        assertTrue(error);
    }

    @Test
    public void remoteLoaderGivesHeadLengthOrHttpCode() throws Exception {
        assertEquals(new File("stubs/files/track3.wav").length(),
                run(new RemoteMetadataLoader(this), base + "/files/track3.wav"));
        assertFalse(error);
        // The stub answers 404 for a name that is not a file in its folder, and the loader passes
        // the HTTP code on as the error.
        assertEquals(404L, run(new RemoteMetadataLoader(this), base + "/files/missing.wav"));
        assertTrue(error);
    }

    @Test
    public void assetLoaderGivesAssetLength() throws Exception {
        assertEquals(new File("src/main/assets/track1.wav").length(), run(new AssetMetadataLoader(this),
                RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav")));
        assertFalse(error);
    }
}
