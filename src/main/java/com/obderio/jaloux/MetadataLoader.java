/*
 * fetches and parses a SHOUTCAST status page off the main thread. doInBackground builds the status
 * url from the stream url's scheme, host and port, records the reply's HTTP code in errorCode,
 * reads the body as text and splits it into a StreamMetadata; onPostExecute then calls onSuccess
 * with the result, or onError with that code. readText is shared with Playlist.Serializer, which
 * reads its JSON file through it.
 */
package com.obderio.jaloux;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * reads the SHOUTCAST v1 status page /7.html of a live stream's server in the background and
 * tells its handler on the main thread. The page's body is
 * "current,status,peak,max,unique,bitrate,song title"; the song title may hold commas.
 */
public class MetadataLoader extends AsyncTask<String, Void, StreamMetadata> implements PendingTask {
    /**
     * a SHOUTCAST v1 server sends its stream instead of the page to clients that are not
     * browsers.
     */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    public interface ShoutcastMetadataHandler {
        void onSuccess(StreamMetadata metadata);

        /**
         * code is the HTTP code of the reply, -1 when the server could not be reached.
         */
        void onError(long code);
    }

    private final ShoutcastMetadataHandler handler;
    /**
     * written in the background, read in onPostExecute.
     */
    private long errorCode = -1;

    public MetadataLoader(final ShoutcastMetadataHandler handler) {
        this.handler = handler;
    }

    /**
     * only the first url is read; its path is replaced by /7.html. A page that does not parse
     * counts as an error with the reply's HTTP code.
     */
    @Override
    protected StreamMetadata doInBackground(final String... streamUrls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(streamUrls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            // stored before the check so that onError receives the code, for example 404, when the
            // reply is not OK.
            errorCode = connection.getResponseCode();
            // only 200 passes; any other code, even another 2xx such as 204, goes to onError.
            if (errorCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return parse(readText(connection.getInputStream()));
        } catch (IOException e) {
            // reset because a failure while reading the body after a 200 must report -1, not the
            // 200 already stored.
            errorCode = -1;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final StreamMetadata metadata) {
        // parse failures and HTTP or I/O failures both arrive here as null and are told apart only
        // by errorCode.
        if (metadata != null) {
            handler.onSuccess(metadata);
        } else {
            handler.onError(errorCode);
        }
    }

    /**
     * the whole stream as UTF-8 text; closes it.
     */
    static String readText(final InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // bytes are decoded only after all have been read, so a multi-byte character split
            // across two buffers stays whole.
            return out.toString("UTF-8");
        } finally {
            // closed in finally, so the stream is released even when a read throws.
            in.close();
        }
    }

    /**
     * null when the body between <body> and </body> lacks the seven fields or a number.
     */
    private static StreamMetadata parse(final String page) {
        int start = page.indexOf("<body>");
        // searching from start keeps a stray earlier </body> from matching; when start is -1 the
        // search runs from 0 and the start check below still rejects the page.
        int end = page.indexOf("</body>", start);
        if (start < 0 || end < 0) {
            return null;
        }
        // the limit 7 keeps commas in the title inside fields[6]; "5,1,9,100,4,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] fields = page.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            StreamMetadata metadata = new StreamMetadata();
            // a non-numeric field, an empty one included, throws NumberFormatException and makes
            // the whole page count as an error.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            // the numbers are trimmed but the title is not, so its spacing is kept exactly as
            // sent.
            metadata.songTitle = fields[6];
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
