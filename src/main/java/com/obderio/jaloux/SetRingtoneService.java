/*
 * Works on the IntentService worker thread, one intent at a time. It reads the track, its asset
 * folder and the sound type from the extras, and picks the public folder from the type. It then
 * copies the bytes there, either from the app's assets or over HTTP, and inserts a MediaStore row
 * describing the file. Only a uri returned by that insert becomes the system default, and every
 * intent ends with exactly one local broadcast.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of its type. The screen reads the outcome from the local
 * broadcasts RINGTONE_SET and ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.obderio.jaloux.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * a failed copy or a row MediaStore would not take sends ERROR and leaves the default as it
     * was; the file keeps the name of the track's last path segment.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone; any type other than notification or alarm is
        // written to the Ringtones folder.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The copy is named after this segment, so two tracks whose uris end in the same segment
        // write to the same file.
        final String name = Uri.parse(item.uri).getLastPathSegment();

        final String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        final File file = new File(dir, name);
        Uri uri = null;
        try {
            // The result of mkdirs is not checked; a folder that cannot be made shows up as an
            // IOException when the file is opened in copy.
            dir.mkdirs();
            if (item.isAsset()) {
                // Example: folder "sounds" and uri "a.mp3" open the asset "sounds/a.mp3"; with a
                // null or empty folder the uri itself is the asset path.
                String path = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
                copy(getAssets().open(path), file);
            } else {
                // Other items are fetched from their uri, which must be an http or https URL for
                // this cast to hold.
                HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
                try {
                    copy(connection.getInputStream(), file);
                } finally {
                    // The connection is released even when the copy fails.
                    connection.disconnect();
                }
            }

            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file name's extension and is null for an extension
            // it does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one flag is true, matching the folder chosen
            // above.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // getContentUriForPath picks the internal or the external audio table from where the
            // path lies.
            uri = getContentResolver().insert(
                    MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        } catch (IOException e) {
            // Only IOException is caught, and the stack trace is the only record of its cause; the
            // broadcast carries just the file name.
            e.printStackTrace();
        }

        final Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // a null uri would make the default silent, so it counts as a failure too.
        if (uri != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result.setAction(PREFIX + "RINGTONE_SET");
        } else {
            result.setAction(PREFIX + "ERROR");
            result.putExtra("com.obderio.jaloux.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, name));
        }
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // hear the result.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * copies in to file and closes both.
     */
    private static void copy(final InputStream in, final File file) throws IOException {
        // The nested finally blocks close out before in, and still close in when the file cannot
        // be opened.
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                // Copies in 8192-byte chunks until read returns -1 at end of stream; only the
                // count actually read is written.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
