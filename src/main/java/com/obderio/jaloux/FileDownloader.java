/*
 * runs HTTP downloads queued as intents, one after another on the IntentService worker, and
 * reports each through local broadcasts named DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
 * ERROR that echo the request's extras. Cancelling works through cancelledUris, shared by the main
 * thread, which adds a uri as soon as a CANCEL intent arrives, and the worker, which checks it
 * before starting and after every read and removes it when the CANCEL intent reaches the head of
 * the queue. A file already at TO_PATH is refused unless OVERWRITE is set, and non-2xx replies or
 * refused media types become errors.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * downloads FROM_URI to TO_PATH, one intent at a time on the IntentService worker thread. CANCEL
 * is acted on in onStartCommand on the main thread: it marks the uri, and the download of that uri
 * that runs or waits in the queue stops with CANCELLED and leaves no file. The mark is dropped
 * when the CANCEL intent itself comes out of the queue, so a later download of the uri runs.
 */
public class FileDownloader extends IntentService {
    /**
     * a broadcast's action is this prefix plus the event name, for example BROADCAST + "PROGRESS".
     */
    private static final String BROADCAST = "com.obderio.jaloux.FileDownloader.broadcast.";
    /**
     * prefix of every extra key, both on requests and on the broadcasts that echo them.
     */
    private static final String EXTRA = "com.obderio.jaloux.extra.";
    private static final String ACTION_CANCEL = "com.obderio.jaloux.FileDownloader.action.CANCEL";

    /**
     * progress is broadcast at most this often, and once at the end.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * written on the main thread in onStartCommand, read and cleared on the worker, hence a
     * concurrent map; only the keys matter.
     */
    private final Map<String, Boolean> cancelledUris = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // created before any intent is handled, so every send below has a broadcaster.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // this runs on the main thread before the intent is queued, so a download already in
        // progress sees the mark at its next read.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                cancelledUris.put(fromUri, Boolean.TRUE);
            }
        }
        // the CANCEL intent still goes into the queue so that onHandleIntent can drop the mark
        // once the downloads queued before it have been handled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // every download queued before this CANCEL has been handled by now.
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // a download queued before its CANCEL arrived ends here without touching any file.
        if (isCancelled(fromUri)) {
            send("CANCELLED", intent);
            return;
        }
        // DOWNLOADING is sent even when the existing-file check below then ends with ERROR.
        send("DOWNLOADING", intent);
        File file = new File(toPath);
        // without OVERWRITE an existing file is kept and reported as an error; this path deletes
        // nothing.
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            sendError(intent, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // a null or malformed FROM_URI throws MalformedURLException, an IOException, so it
            // ends in ERROR through the catch below.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // only 2xx replies are written; a 404, for example, sends ERROR "HTTP 404" followed by
            // the server's reason phrase and leaves any existing file as it was.
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // parameters are dropped and case is folded before comparing, so a refused
            // "audio/mpeg" also matches a reply of "Audio/MPEG; charset=x".
            String type = mediaType(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null) {
                for (String refused : unacceptable) {
                    if (mediaType(refused).equals(type)) {
                        sendError(intent, "Unacceptable content type " + type + ": " + fromUri);
                        return;
                    }
                }
            }
            // getContentLength gives -1 when the length is unknown; clamping makes TOTAL_BYTES 0
            // in that case instead of -1.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            // FileOutputStream truncates an existing file, and this point is reached with an
            // existing file only when OVERWRITE was set.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    // checked after each read, so a cancel stops within one 16384-byte buffer; the
                    // buffer that was just read is not written.
                    if (isCancelled(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first buffer always sends PROGRESS; after
                    // that, at most one goes out per 500 ms.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // the partial file is removed so a cancelled download leaves nothing at TO_PATH.
                file.delete();
                send("CANCELLED", intent);
                return;
            }
            // this final PROGRESS carries the full byte count even if another was sent less than
            // 500 ms ago.
            sendProgress(intent, done, total);
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            // this also deletes a file that existed before when OVERWRITE was set, even if the
            // failure came before any byte was written.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(final String fromUri) {
        // a null uri never counts as cancelled; only key presence matters, because every stored
        // value is TRUE.
        return fromUri != null && cancelledUris.containsKey(fromUri);
    }

    /**
     * "text/html; charset=utf-8" gives "text/html"; null gives "".
     */
    private static String mediaType(final String contentType) {
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = semicolon >= 0 ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * every broadcast passes these extras on as received.
     */
    private Intent broadcast(final String name, final Intent received) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", received.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", received.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", received.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        // AUTOPLAY is echoed as false when the request lacked it.
        intent.putExtra(EXTRA + "AUTOPLAY", received.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // the cast selects the Parcelable overload of putExtra; a missing extra is put as null.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) received.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        return intent;
    }

    private void send(final String name, final Intent received) {
        broadcaster.sendBroadcast(broadcast(name, received));
    }

    private void sendProgress(final Intent received, final long done, final long total) {
        Intent intent = broadcast("PROGRESS", received);
        // both counts are longs; TOTAL_BYTES is 0 when the length was unknown.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(final Intent received, final String message) {
        Intent intent = broadcast("ERROR", received);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }
}
