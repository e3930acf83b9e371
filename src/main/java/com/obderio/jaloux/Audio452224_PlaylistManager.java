/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in the volatile status field and in SharedPreferences, so other components
 * can poll it with readStatus and its helpers. Loaded and expanded playlists are kept in the
 * static currentPlaylist, which EXPAND and SAVE read. CANCEL never reaches the worker:
 * onStartCommand handles it on the main thread by flagging cancellation and cancelling the running
 * serializer or expander.
 */
package com.obderio.jaloux;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio452224_PlaylistManager extends IntentService
{
  /**
   * Static so the playlist outlives each service instance; it is set before the loaded or expanded
   * broadcast goes out, so receivers calling getCurrentPlaylist see the new value.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
   * while onHandleIntent may be using them on the worker thread.
   */
  private volatile Playlist.Serializer playlistFile;
  private volatile Playlist.Expander playlistExpander;
  private volatile boolean cancelRequested;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio452224_PlaylistManager()
  {
    super("Audio452224_PlaylistManager");
  }

  public static String getActionPrefix()
  {
    return "com.obderio.jaloux.Audio452224.PlaylistManager.";
  }

  /**
   * A max age of 0 accepts any saved age. An intent without this extra gets DateUtils.DAY_IN_MILLIS
   * (24 h) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.obderio.jaloux.Audio452224.PlaylistManager.action.LOAD", null, context, Audio452224_PlaylistManager.class);
    intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the read is cancelled or fails, or when the saved playlist is too old. Those
   * first two cases leave the status as set by the caller, normally LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.playlistFile = new Playlist.Serializer();
    Playlist playlist = null;
    PlaylistStatus failureStatus;
    try
    {
      // The time is taken before reading, so a slow read does not add to the measured age.
      long now = System.currentTimeMillis();
      this.playlistFile.read(this, fileName);
      if ((this.playlistFile.isCancelled()) || (this.playlistFile.state == Playlist.Serializer.State.FAILED))
        return playlist;
      long age = now - this.playlistFile.timestamp;

      // A max age of zero or less accepts a saved playlist of any age
      if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
      {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = new Playlist(this.playlistFile, this);
      setStatus(PlaylistStatus.FRESH);

      // AudioService is told before onHandleIntent stores the playlist in currentPlaylist.
      AudioService.onPlaylistLoaded(playlist);
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      failureStatus = PlaylistStatus.NOT_FOUND;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      failureStatus = PlaylistStatus.ERROR_LOADING;
    }
    setStatus(failureStatus);

    return playlist;
  }

  /**
   * A null or empty file name, or a null playlist, skips writing and ends in ERROR_SAVING with an
   * error broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.Serializer(playlist);
      try
      {
        // The serializer state lets onDestroy and onStartCommand see whether a write is under way.
        this.playlistFile.state = Playlist.Serializer.State.RUNNING;
        DataOutputStream out = null;
        try
        {
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)));
          this.playlistFile.write(out);
          this.playlistFile.state = Playlist.Serializer.State.DONE;
        }
        catch (IOException e)
        {
          this.playlistFile.state = Playlist.Serializer.State.FAILED;
          throw e;
        }
        finally
        {
          if (out != null)
          {
            // The stream is closed even if flush throws. An IOException from flush or close, even
            // after the state is DONE, reaches the outer catch and the result is ERROR_SAVING.
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes the preference synchronously, so a readStatus call that runs after this returns
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.obderio.jaloux.Audio452224.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The broadcast carries the current status name, so setStatus must be called before this to
   * report the right reason.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.obderio.jaloux.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. The stored name must match a PlaylistStatus
   * constant, because valueOf throws IllegalArgumentException otherwise.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.obderio.jaloux.Audio452224.PlaylistManager", MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
    {
      String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      savedStatus = PlaylistStatus.valueOf(name);
    }

    return savedStatus;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.SAVING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus savedStatus = readStatus(wrapper);
    return (savedStatus == PlaylistStatus.LOADING) || (savedStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcast manager must exist before any intent is handled, since every outcome path
    // sends through it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left to finish. Only an idle or running load is marked CANCELLED.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.Serializer.State.IDLE) || (this.playlistFile.state == Playlist.Serializer.State.RUNNING)))
    {
      this.playlistFile.state = Playlist.Serializer.State.CANCELLED;
    }
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.IDLE) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
    {
      this.playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    String action = intent.getAction();
    if ("com.obderio.jaloux.Audio452224.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      // A LOAD intent without the max-age extra uses one day; createLoadIntent passes 0, which
      // accepts any age.
      String fileName = intent.getStringExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.obderio.jaloux.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
        // Cancellation is checked after the load and takes precedence over the result, even when a
        // playlist was read.
        if ((this.cancelRequested) || (((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (loaded != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loaded;
          loadedIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
          // The status extra explains why nothing was loaded: STALE, NOT_FOUND, ERROR_LOADING, or
          // LOADING when the serializer failed or was cancelled without throwing.
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");

          notLoadedIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }

      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }

    }
    else if ("com.obderio.jaloux.Audio452224.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // Expansion needs a playlist already loaded or expanded; without one the result is
      // ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      String playlistId = null;
      if (source != null)
      {
        playlistId = source.id;

        // The four array resource ids default to 0 when the extra is missing, so callers must
        // supply all of them.
        int filesResId = intent.getIntExtra("com.obderio.jaloux.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.obderio.jaloux.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.obderio.jaloux.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.obderio.jaloux.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME");
        // A missing file name gives null, which passes the empty check, so the flag alone decides.
        // savePlaylist then rejects the null name with ERROR_SAVING.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.obderio.jaloux.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

        Playlist expanded = null;
        if (!this.cancelRequested)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Stored in the field before use so that a CANCEL arriving meanwhile can reach it
            // through onStartCommand.
            this.playlistExpander = new Playlist.Expander(source.id, source.name);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.Expander expander = this.playlistExpander;
            expander.title = source.title;
            expander.description = source.description;
            expander.author = source.author;
            expander.artwork = source.artwork;
            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        if ((this.cancelRequested) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);

          AudioService.onPlaylistExpanded(expanded);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);

          // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
          if (saveAfterExpanding)
          {
            savePlaylist(expanded, fileName);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }

      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }

    }
    else if ("com.obderio.jaloux.Audio452224.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again; a null currentPlaylist or a bad name ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);

      Playlist playlist = currentPlaylist;
      String fileName = intent.getStringExtra("com.obderio.jaloux.PlaylistManager.extra.FILENAME");
      savePlaylist(playlist, fileName);
    }
    else if ("com.obderio.jaloux.Audio452224.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancelling is done in onStartCommand, before the intent is queued
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread, so it can cancel work while onHandleIntent is still busy with
    // an earlier intent. The CANCEL intent is still queued by the super call, and onHandleIntent
    // ignores it.
    if ((intent != null) && ("com.obderio.jaloux.Audio452224.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelRequested = true;
      if (this.playlistFile != null)
      {
        this.playlistFile.state = Playlist.Serializer.State.CANCELLED;
      }
      if (this.playlistExpander != null)
      {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
