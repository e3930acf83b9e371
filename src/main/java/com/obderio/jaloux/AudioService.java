/*
 * the service drives one MediaPlayer per track: onStartCommand turns the action intents into play,
 * pause, stop and move calls, startTrack opens the playlist's current item and prepares it
 * asynchronously, and the player's callbacks then start it, move on at its end or fail. State runs
 * Stopped, Preparing, Playing, with Paused reached only from Playing. Every change goes through
 * setState, which mirrors it into the playlist and broadcasts it. The static instance lets
 * onPlaylistLoaded and onPlaylistExpanded reach the running service.
 */
package com.obderio.jaloux;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * plays the current item of its playlist with a MediaPlayer. The screen binds it (START) and
 * drives it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it reports back with local
 * broadcasts and writes each state change into the playlist's playerState.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION_PREFIX = "com.obderio.jaloux.audio.action.";
    private static final String BROADCAST_PREFIX = "com.obderio.jaloux.broadcast.";
    private static final String EXTRA_PREFIX = "com.obderio.jaloux.extra.";

    /**
     * the running instance, for the playlist manager's static calls; set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    /**
     * package-private so tests in this package reach the player. Null while stopped.
     */
    MediaPlayer player;
    private Playlist playlist;
    private State state = State.Stopped;
    /**
     * the item last handed to the player; kept after a stop.
     */
    private AudioItem currentItem;
    /**
     * where the next prepared track starts, in ms, when resume is on.
     */
    public int startPosition;
    private boolean resumePosition;
    /**
     * the PLAYER_TYPE extra of the last intent, sent back with STATE_CHANGED.
     */
    private int playerType;
    private LocalBroadcastManager broadcastManager;

    public static String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public static String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public static String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public static String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public static String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    /**
     * a running service with no playlist, or with the same logical list, takes the loaded one.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        takePlaylist(loaded);
    }

    /**
     * a running service with no playlist, or with the same logical list, takes the expanded one.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        takePlaylist(expanded);
    }

    private static void takePlaylist(final Playlist newPlaylist) {
        AudioService service = instance;
        // a different list arriving while one is held is ignored, so loading an unrelated playlist
        // does not swap the list under the current track; the new playlist's playerState is not
        // set until the next setState.
        if (service != null && (service.playlist == null || service.playlist.isSameAs(newPlaylist))) {
            service.setPlaylist(newPlaylist);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // stop() has already broadcast Stopped, so STATE_CHANGED is sent here only when the
        // service is destroyed while still Preparing, Playing or Paused.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            // an intent without PLAYER_TYPE keeps the last value, since the current one is the
            // default.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                if (playlist != null) {
                    // without TRACK_INDEX the current index is used, which lets play() resume a
                    // paused track; with no playlist PLAY does nothing.
                    play(intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist.getCurrentIndex()));
                }
            } else if (getPauseAction().equals(action)) {
                // a track that is still Preparing is not paused: the intent is dropped and the
                // track starts once prepared.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                if (playlist != null) {
                    // at the start without ALL_TRACKS the current track plays again
                    playlist.movePrevious();
                    play(playlist.getCurrentIndex());
                }
            } else if (getNextAction().equals(action)) {
                if (playlist != null) {
                    moveNext(Playlist.MoveReason.MANUAL);
                }
            }
        }
        // the system does not restart the service after killing it; playback needs a new intent.
        return START_NOT_STICKY;
    }

    /**
     * the paused track resumes; any other index starts that track, and an index that is not valid
     * the first track in play order.
     */
    private void play(final int index) {
        // all three checks are needed: the playlist may have been replaced through takePlaylist,
        // so the same index can hold another item, which must start fresh rather than resume the
        // old player.
        if (state == State.Paused && playlist.isCurrentIndex(index)
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else {
            playlist.setCurrentIndex(-1);
            playlist.moveNext(Playlist.MoveReason.MANUAL);
        }
        startTrack();
    }

    /**
     * moves by the playlist's play order and repeat mode; stops at the end.
     */
    private void moveNext(final Playlist.MoveReason reason) {
        if (playlist.moveNext(reason)) {
            startTrack();
        } else {
            stop();
        }
    }

    /**
     * hands the playlist's current item to a new player and prepares it; an item that cannot be
     * opened stops the service with an ERROR.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        // the old player is released first, so at most one player exists.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        // TRACK_CHANGED and the new text go out before preparing, so the screen shows the track
        // while it loads.
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    // example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; an
                    // empty or null folder opens "a.mp3".
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // MediaPlayer holds its own reference to the descriptor, so closing it right
                    // after setDataSource is allowed.
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // set before prepareAsync; if that call throws, fail() follows at once with Stopped,
            // so Preparing is not left standing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
        }
    }

    /**
     * stops, then tells the screen why, so its Stopped handling does not clear the message.
     */
    private void fail() {
        stop();
        // currentItem is set in startTrack before any player exists, and fail() is only reached
        // after that, so it is not null here. Example: a title of "" names the track by its uri.
        String name = currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR")
                .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play_track, name)));
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // stopSelf does not end a service the screen is still bound to; it is destroyed once it is
        // also unbound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final State newState) {
        // state is assigned only here, so state, the playlist's playerState and the STATE_CHANGED
        // broadcast always agree.
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    private void broadcast(final Intent intent) {
        // every category of an intent must appear in a receiver's filter, so receivers of these
        // broadcasts have to list CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        if (resumePosition) {
            // the seek comes before start, so playback begins at startPosition; clearing the flag
            // means only this one track resumes.
            mp.seekTo(startPosition);
            resumePosition = false;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        // COMPLETED, unlike the MANUAL reason the NEXT action uses, tells the playlist the track
        // ended by itself.
        moveNext(Playlist.MoveReason.COMPLETED);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        fail();
        // true marks the error as handled, so the player does not also call onCompletion and move
        // on to the next track.
        return true;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /**
     * prepared: Playing or Paused.
     */
    public boolean isTrackLoaded() {
        // Preparing does not count, so position and duration are never asked of a player that is
        // not ready.
        return state == State.Playing || state == State.Paused;
    }

    /**
     * the current item is remote (not ASSET).
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * with resume on, the next prepared track starts at startPosition ms (once).
     */
    public void setResumePosition(final boolean resume) {
        // startPosition must be set before the track is prepared, since onPrepared reads both.
        resumePosition = resume;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * the current item's title, else its uri; "" for none.
     */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        if (currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        return currentItem.uri != null ? currentItem.uri : "";
    }

    /**
     * ms; -1 when no track is loaded.
     */
    public int getCurrentPosition() {
        // example: while Preparing this gives -1 even though a player exists.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /**
     * ms; -1 when no track is loaded.
     */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /**
     * seeks a loaded track and sends POSITION_CHANGED with the new position.
     */
    public void seekTo(final int ms) {
        if (isTrackLoaded()) {
            player.seekTo(ms);
            // the broadcast carries the requested ms, not a position read back from the player;
            // when no track is loaded nothing is sent.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED")
                    .putExtra(EXTRA_PREFIX + "SEEK_POSITION", ms));
        }
    }

    /**
     * sets the playlist's repeat mode; without a playlist nothing changes.
     */
    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            // the mode is stored on the playlist, so a playlist taken in later brings its own
            // mode.
            playlist.repeatMode = mode;
        }
    }

    /**
     * the playlist's; OFF without one.
     */
    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * the playlist's; SEQUENTIAL without one.
     */
    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }
}
