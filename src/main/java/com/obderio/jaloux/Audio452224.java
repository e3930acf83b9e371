package com.obderio.jaloux;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows one playlist with media controls; playback itself runs in AudioService, which is bound in
 * onStart and unbound in onStop. The playlist comes either straight from four resource arrays or
 * from Audio452224_PlaylistManager, which reports back through local broadcasts. The activity's
 * `playlist` and the service's playlist are separate objects compared with isSameAs; most controls
 * act on the service only while the two match, and otherwise change only the local list.
 */
public class Audio452224 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemSelectedListener,
		PlaylistAdapter.OnItemContextMenuListener {

	/**
	 * Permission request codes; onRequestPermissionsResult and startMediaAction switch on them,
	 * and pendingRequestCode holds one of them or -1 for none.
	 */
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult acts only on this value.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the managed dialogs: showDialog creates a dialog through onCreateDialog once and
	 * fills it through onPrepareDialog on every show.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;

	/**
	 * Used as context menu group ids, while the item id carries the track index;
	 * onContextItemSelected dispatches on the group, so the values must stay distinct. Only 1, 2,
	 * 3, 4 and 6 are added in onItemContextMenu.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM = 3;
	private static final int CONTEXT_MENU_SHARE_AUDIO = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_BACKGROUND_DOWNLOAD = 11;
	private static final int CONTEXT_MENU_CACHE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CACHE_ABORT = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_RESUME = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_RESTART = 18;
	private static final int CONTEXT_MENU_CACHE_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance; isParentReachable queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Toolbar color, applied to the media controls.
     */
    private int toolbarColor;

    /**
     * The selected track's title or error message.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * The trackInfo* fields hold the contents of the track info dialog so they can be written to
     * the saved state and drawn again by onPrepareDialog after the activity is recreated.
     */
    int trackInfoScrollY;
    int defaultTitleRes = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, and it is saved under
	 * "GettingTrackInfo" so the fetch restarts after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata loader; cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	PendingTask currentTask;
	/**
	 * volatile, so a value written on another thread is seen by hasNewHtml on the main thread.
	 * Saved and restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist goes through the playlist manager rather than being built from the
	 * arrays in onCreate; onStop saves and onRestart reloads only in that case.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; cleared as soon
	 * as it has been acted on.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu has been created with a refresh item; startProgressAnimation
	 * uses progressStartPending to defer the spin until then.
	 */
	private MenuItem refreshMenuItem;
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean refreshNeeded;
	private Playlist playlist;
	/**
	 * Dropped together with the cache service connection.
	 */
	private CacheLoader cacheLoader;

    /**
     * Seek bar showing the playback position.
     */
    private SeekBar seekBar;

    /**
     * The current playback time.
     */
    private TextView timeCurrentView;

    /**
     * The total track time.
     */
    private TextView timeTotalView;

    /**
     * The track title.
     */
    private TextView trackTitleView;

    /**
     * Play button.
     */
    private ImageButton playButton;

    /**
     * Pause button.
     */
    private ImageButton pauseButton;

    /**
     * Request code remembered while a permission request is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Track index remembered while a permission request is pending.
     */
    private int pendingTrackIndex = -1;

    /**
     * The type of media player: stream or download.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused for toast messages.
     */
    private Toast toast = null;

    /**
     * The theme's accent color at start time for drawing the pause button and
     * the like.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The tint to use for small accent-colored icons against dark backgrounds.
     */
    private int iconTint = 0xDFFFFFFF;

    /**
     * Set to true after binding to audio streaming service so we can unbind
     * later.
     */
    private boolean serviceBound = false;

    /**
     * Set to true before binding to audio streaming service so we don't
     * duplicate the binding.
     */
    private boolean serviceBindRequested = false;

    /**
     * Which context menu items are shown.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Whether the share item is shown in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Alternates the visibility of the time display while paused.
     */
    private boolean textBlinkState = false;

    /**
     * We will post runnables to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The display's current rotation.
     *
     * @see Display#getRotation()
     */
    private int displayRotation = -1;


    /**
     * Track to start playing once the service is bound, taken from the
     * AutoPlayTrack extra.
     */
    private int autoPlayTrack = -1;

    /**
     * Connect to the {@link AudioService}.
     *
     * @see #onServiceConnected(ComponentName, IBinder)
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        /**
         * We've bound to AudioService; cast the IBinder.
         *
         * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
         *      android.os.IBinder)
         */
        @Override
        public final void onServiceConnected(final ComponentName className,
                                             final IBinder service) {
            // audioService may be null here; every use below checks it first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the controls based on the current state of the audio
            // service. The bound service might already be playing from an
            // intent outside this activity's life.
            updateControls();

            // Flash the time when the service is paused on this playlist, the same rule
            // AudioServiceReceiver applies on a Paused broadcast.
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        startTextBlink();
                    }
                }
            }

            // Connect our recycler view to the audio service if the audio
            // service has a playlist.

            if (playlist != null) {
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A non-empty service playlist is kept. If it is the same logical list, the
                    // activity adopts the service's object so the current index and player state
                    // match the running playback; if it is a different list, nothing is swapped
                    // and the service keeps playing it.
                    if (serviceList != null && serviceList.size() != 0) {
                        // If the audio service got killed somehow,
                        // playlist will have changed already. Use the
                        // audio service's playlist instead.

                        if (playlist.isSameAs(serviceList)) {
                            playlist = serviceList;
                            // Each handover to the service resets startPosition to 0 and turns
                            // resume off.
                            audioService.startPosition = 0;
                            audioService.setResumePosition(false);
                            // Bookkeeping has changed, so refresh the list.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    else {
                        // The audio service has no playlist or an empty
                        // one. Give it our list instead.

                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);
                    }

                    // Auto-play waits for the binding because playTrack needs audioService. An
                    // explicit AutoPlayTrack index wins over autoPlayPending, and both are cleared
                    // so a later rebind in onStart does not play again.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

			// Make sure the shuffle and repeat icons are showing.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		/**
		 * We've unbound from AudioService.
		 *
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it switches the service to the shared cache file
	 * and merges this activity's own cache file into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		/**
		 * We've bound to AudioCacheService; cast the IBinder.
		 *
		 * @see android.content.ServiceConnection#onServiceConnected(android.content.ComponentName,
		 *      android.os.IBinder)
		 */
		@Override
		public final void onServiceConnected(final ComponentName className,
				final IBinder service) {
            // cacheBound is cleared again in onServiceDisconnected.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

			// Switch the service over to the shared cache file, saving the
			// one it had open before.
			// Three cases: no cache open at all opens "audio_cache.dat" with false; a cache open
			// without a file name opens it with true; a cache open under another name is saved and
			// closed first, then the shared file is opened with false. A cache already on this
			// file is left alone.
			String filename = "audio_cache.dat";
			if (filename.length() > 0) {
				if (audioCacheService.cacheMap != null) {
					if (!filename.equals(audioCacheService.currentFile)) {
						if (audioCacheService.currentFile == null
								|| audioCacheService.currentFile.length() <= 0) {
							audioCacheService.setCurrentFile(filename, true);
						}
						else {
							// The old cache is written out while it is still open, then closed;
							// setCurrentFile comes last so the service never holds two files at once.
							audioCacheService.saveFile(audioCacheService.currentFile);
							AudioCacheService.registerCacheMap(audioCacheService.currentFile, null);
							audioCacheService.setCurrentFile(filename, false);
						}
					}
				}
				else {
					audioCacheService.setCurrentFile(filename, false);
				}
			}

			// Merge this activity's own cache file into the shared one.
			// The per-activity file is merged once into the shared cache and deleted by
			// AudioCacheLoader. The merge is skipped when it has already been merged or when it is
			// the file the service has open, which would merge a file into itself.
			String activityFilename = "Audio452224_cache.dat";
			if (activityFilename.length() > 0
					&& !AudioCacheService.isMarkedNotFound(audioCacheService, activityFilename)
					&& !activityFilename.equals(audioCacheService.currentFile)) {
				Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
				intent.putExtra("com.obderio.jaloux.extra.FILENAME", activityFilename);
				intent.putExtra("com.obderio.jaloux.extra.MERGE_AND_DELETE", true);
				audioCacheService.startService(intent);
			}

			// Bring the playlist's cache states in line with the files.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio452224.this;
			cacheSyncTask.execute();
		}

		/**
		 * We've unbound from AudioCacheService.
		 *
		 * @see android.content.ServiceConnection#onServiceDisconnected(android.content.ComponentName)
		 */
		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Two states shift back and forth to flash the text.
	 */
	private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
		@Override
		public final void run() {
			// Each run flips the time between visible and invisible. startTextBlink posts this
			// runnable and stopTextBlink removes it, leaving the text visible. Nothing toggles
			// until setTimeCurrent has looked the view up.
			if (timeCurrentView != null) {
				if (textBlinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}

				// Toggle the state going into the next pass.
				textBlinkState = !textBlinkState;
			}
		}
	});

	/**
	 * Updates the seek bar and the current time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Reschedules itself every 1000 ms only while the service is playing, so the loop ends
			// by itself on pause or stop, and also once onStop has set seekBar to null.
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the service has none; the time then reads "0:00".
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeCurrent(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeCurrent("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Create a text string that could be shared as "Listening to"
	 * <item>
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Builds the share text for one item. Example: title "Song", artist "A", year "1999" and
		// no album give "Song (A, 1999)"; a URL item gets " " and its uri appended. Without a
		// title the bare uri is used, and with neither the formatted text wraps an empty string.
		String artistAlbumText = "";
		if (item != null) {
			String displayTitle = item.title;
			if (displayTitle != null && displayTitle.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && (artist
						.length() > 0));
				boolean hasAlbum = (album != null && (album
						.length() > 0));
				boolean hasYear = (year != null && (year
						.length() > 0));
				// Parentheses are added only when at least one of artist, album or year is
				// non-empty; album and year follow the artist and are separated by ", ".
				if (hasArtist || hasAlbum || hasYear) {
					displayTitle += " (";
					if (hasArtist) {
						displayTitle += artist;
						if (hasAlbum) {
							displayTitle += ", ";
							displayTitle += album;
						}
						if (hasYear) {
							displayTitle += ", ";
							displayTitle += year;
						}
					}
					else if (hasAlbum) {
						displayTitle += album;
						if (hasYear) {
							displayTitle += ", ";
							displayTitle += year;
						}
					}
					else if (hasYear) {
						displayTitle += year;
					}
					displayTitle += ")";
				}

				// displayTitle is non-empty at this point, so the space before the uri is always
				// added.
				if (item.isUrl()) {
					if (displayTitle.length() > 0) {
						displayTitle += " ";
					}
					displayTitle += item.uri;
				}
				artistAlbumText = displayTitle;
			} else {
				String raw = item.uri;
				if (raw != null && raw.length() > 0) {
					artistAlbumText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, artistAlbumText);
	}

	/**
	 * Sets the selected track as ringtone, notification or alarm sound once
	 * writing to external storage is permitted.
	 *
	 * @param requestCode
	 *            {@link #REQUEST_CODE_SET_RINGTONE},
	 *            {@link #REQUEST_CODE_SET_NOTIFICATION},
	 *            {@link #REQUEST_CODE_SET_ALARM}
	 * @param trackIndex
	 *            The song index.
	 */
	private void startMediaAction(int requestCode, int trackIndex) {
		// Store the request code and track index in an instance variable in
		// case the app has to unload to show the permission dialog.

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Ensure we have permission to write to external storage.
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Storage permission is checked at run time; with a grant the action runs at once below.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// The rationale flag is set once the user has already refused, so an explanation
			// dialog goes first. Its positive button repeats the request with pendingRequestCode
			// so the result comes back under the same code; every other outcome clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why the permission is needed before asking.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(
									final DialogInterface dialog,
                                    final int which) {
								// `which` tells the buttons apart; anything but the positive
								// button counts as a refusal.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio452224.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									return;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									return;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The request code also selects the action: onRequestPermissionsResult performs it
			// once the grant arrives, so nothing more happens here.
			ActivityCompat.requestPermissions(this, new String[] {
					Manifest.permission.WRITE_EXTERNAL_STORAGE, }, requestCode);
			return;
		}

		// Reached only with the permission granted. An unknown code does nothing, but the pending
		// request is still cleared below.
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE:
			setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case REQUEST_CODE_SET_NOTIFICATION:
			setRingtoneForItem(trackIndex,
					RingtoneManager.TYPE_NOTIFICATION);
			break;
		case REQUEST_CODE_SET_ALARM:
			setRingtoneForItem(trackIndex,
					RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}

		// We acted on the request, so clear it out.

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * maxAgeMillis is passed on as MAX_AGE_MILLISECS. Callers pass DateUtils.DAY_IN_MILLIS (one day)
	 * or 0.
	 */
	private void loadPlaylistService(long maxAgeMillis) {
		String filename = "Audio452224_playlist.json";
		Intent intent = new Intent(
				"com.obderio.jaloux.Audio452224.PlaylistManager.action.LOAD",
				null, this, Audio452224_PlaylistManager.class);
		intent.putExtra(
				"com.obderio.jaloux.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.obderio.jaloux.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Show icy metadata and track information.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamMetadata metadata) {
		// Runs once a fetch has ended or failed. Clearing pendingItem stops onSaveInstanceState
		// from storing a fetch that is already over.
		currentTask = null;
		pendingItem = null;

		// Do all the work in the main thread so we don't
		// get confused by multiple background tasks.

		if (handler != null) {
			// Posting puts the dialog and field updates on the main thread, whichever thread the
			// callback ran on. The progress dialog is removed before the info dialog is shown.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

					String shoutcastText = "";
					// Null or empty metadata shows only the item's title. Otherwise the song title
					// follows after two line separators, e.g. "Station", blank line, "Now Song",
					// and the listener stats fill the shoutcast section; a status other than 0
					// reads as online. Artist, album and year are always blanked here, so
					// onPrepareDialog hides those rows.
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = item.title;
					}
					else {
						String NL = System.getProperty("line.separator");
						trackInfoTitle = metadata.getSongTitle();
						if (trackInfoTitle.length() > 0) {
							trackInfoTitle = item.title + NL + NL + trackInfoTitle;
						}
						else {
							trackInfoTitle = item.title;
						}
						shoutcastText +=
								getString(metadata.status != 0
										? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						shoutcastText += NL;
						shoutcastText += getString(
								R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners);
						shoutcastText += NL;
						shoutcastText +=
								getString(
										R.string.metadata_peak_listeners,
										metadata.peakListeners);
						shoutcastText += NL;
						shoutcastText +=
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners);
						shoutcastText += NL;
						shoutcastText +=
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Update the shuffle icon.
	 *
	 * @param mode PlaylistMode.SEQUENTIAL or PlaylistMode.SHUFFLE
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			// SHUFFLE keeps the current drawable and only tints it with the accent; the other
			// modes reset the drawable and use the icon tint.
			switch (mode) {
			case SEQUENTIAL: {
				shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(iconTint, Mode.SRC_IN);
				break;
			}
			case SHUFFLE: {
				shuffleIcon.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			}
			default: {
				shuffleIcon.setImageDrawable(getResources()
						.getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIcon.setColorFilter(iconTint, Mode.SRC_IN);
				break;
			}
			}
		}
	}

	/**
	 * Sets the shuffle mode.
	 *
	 * @param mode
	 *            PlaylistMode.SEQUENTIAL or PlaylistMode.SHUFFLE.
	 * @param toastText
	 *            If null or zero-length, there will be no toast. Otherwise this
	 *            string will temporarily appear in a toast message.
	 */
    private void setShuffleMode(Playlist.PlaylistMode mode, String toastText) {
		// Switch the playlist mode.

		if (playlist != null) {
			// A fresh shuffle() happens only when switching to SHUFFLE; SEQUENTIAL leaves any old
			// shuffleOrder in place.
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Do the same for the service's playlist.

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				// Use the activity's shuffle order for the service's
				// playlist so both play in the same order.
				boolean shuffled = false;
				// The activity's shuffle order is copied only when the service list is empty or
				// has the same length; otherwise the service list shuffles on its own. The copy is
				// a new ArrayList, so later changes to one order do not reach the other.
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null
								|| servicePlaylist.items.size() == 0
								|| playlist.shuffleOrder.size()
									== servicePlaylist.items.size()) {
							shuffled = true;
							servicePlaylist.shuffleOrder = new ArrayList<>(
									playlist.shuffleOrder);
						}
					}
				}
				if (!shuffled) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Save the state to shared preferences.

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored by enum name and read back with valueOf in getShuffleMode, so renaming a
				// PlaylistMode constant makes a stored value throw IllegalArgumentException on
				// read. commit writes synchronously on the calling thread.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * Update the repeat icon.
	 *
	 * @param mode OFF, ONE_TRACK, ALL_TRACKS
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (mode) {
			// Any unlisted mode falls through to the OFF look.
			default:
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(iconTint, Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIcon.setColorFilter(accentColor, Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Set the repeat mode.
	 *
	 * @param mode
	 *            one of the repeat playlist modes: OFF, ONE_TRACK or ALL_TRACKS.
	 * @param toastText
	 *            If null or zero-length, there will be no toast. Otherwise this
	 *            string will temporarily appear in a toast message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// The service takes the mode through its setter; the local list only gets the field.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// Save the state to shared preferences.

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * Show a question dialog with OK and Cancel buttons.
	 * @param text The question to be answered.
	 * @param okListener The listener for the OK button.
	 * @param cancelListener The listener for pressing Cancel or outside the dialog.
	 */
	private void showConfirmDialog(String text,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Toggle the play and stop buttons based on current activity.
	 *
	 * @param isPlaying
	 *            May be true if playing or false if paused or stopped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when the service is playing this activity's playlist;
		// playback of another list leaves play visible.
		boolean playing = false;
		if (isPlaying) {
			if (isCurrentPlaylistPlaying()) {
				playing = true;
			}
		}

		// Alternate the buttons
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @return true if the url is non-null and differs from the last one
	 *         that failed.
	 */
	private boolean hasNewHtml(final String url) {
		// A null url gives false, so a live stream without a uri skips the fetch and shows
		// title-only info.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Request permission after remembering the request info and allow the user to cancel.
	 *
	 * @param requestCode The permission request code.
	 * @param trackIndex The track index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Store the request code and track index in an instance variable in
		// case the app has to unload to show the permission dialog.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// The positive button opens the system write-settings screen for this package.
		// onActivityResult then repeats the action from pendingRequestCode and pendingTrackIndex,
		// so those fields must survive until the screen returns.
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog,
												 final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.obderio.jaloux"));
								startActivityForResult(intent,
										ACTION_MANAGE_WRITE_SETTINGS);
								return;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
							}
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								return;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Keep the local playlist and the service's playlist in step: if they
	 * differ, carry the playing track over to the new playlist and hand it to
	 * the service.
	 *
	 * @param newPlaylist The playlist to give to the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens unless both the service and the new playlist exist. A null service
		// playlist skips the matching below, and the new list is handed over as it is.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();

				// Test for logical equality.
				boolean isEqual = true;
				// Compares the activity's `playlist` field with the service's list field by field;
				// in both callers that field has already been set to newPlaylist.
				if (playlist != servicePlaylist) {
					if (playlist instanceof Playlist) {
						isEqual = ObjectUtils.areEqual(servicePlaylist.name, playlist.name)
								&& ObjectUtils.areEqual(servicePlaylist.id, playlist.id)
								&& ObjectUtils.areEqual(servicePlaylist.updateMode, playlist.updateMode)
								&& ObjectUtils.areEqual(servicePlaylist.folder, playlist.folder)
								&& ObjectUtils.areEqual(servicePlaylist.playlistMode, playlist.playlistMode)
								&& ObjectUtils.areEqual(servicePlaylist.timestamp, playlist.timestamp)
								&& ObjectUtils.areEqual(servicePlaylist.repeatMode, playlist.repeatMode)
								&& ObjectUtils.areEqual(servicePlaylist.status, playlist.status)
								&& ObjectUtils.areEqual(servicePlaylist.items, playlist.items)
								&& ObjectUtils.areEqual(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
					}
					else {
						isEqual = false;
					}
				}

				// When they differ, a service list that is not the same logical list is left
				// untouched, so playback of another list carries on. For the same list with
				// changed contents, the playing track is looked up again.
				if (!isEqual) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}

					// Find the currently playing track.
					int selectedIndex = servicePlaylist.getCurrentIndex();
					// The stored index is used only if its item matches the service's current
					// item. Otherwise the new list is searched first by equals, then by uri
					// ignoring case, so "Song.MP3" matches "song.mp3". If nothing matches,
					// selectedIndex stays -1, fails isValidIndex, and the new list keeps its own
					// index.
					if (selectedIndex == -1
							|| !AudioItem.isSame(servicePlaylist.getItem(selectedIndex),
									audioService.getCurrentItem())) {
						// Don't trust the selected index. Try to identify the
						// current track inside the new playlist instead.
						selectedIndex = -1;
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										selectedIndex = i;
										break;
									}
								}
							}
							if (selectedIndex == -1) {
								String currentFile = currentItem.uri;
								if (newPlaylist.items != null && currentFile != null) {
									for (int i = 0, count = newPlaylist.items.size(); i < count; i++) {
										if (currentFile.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											selectedIndex = i;
											break;
										}
									}
								}
							}
						}
					}

					if (newPlaylist.isValidIndex(selectedIndex)) {
						newPlaylist.setCurrentIndex(selectedIndex);
					}
				}

				// The new list takes over the service's state, so the rows show playing or paused
				// correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// The service's start position is reset here, but resume is not changed.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Display a short message.
	 *
	 * @param text
	 *            If null or zero-length, do nothing. Otherwise this string will
	 *            temporarily appear in a toast message.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				// One Toast is reused, so a new message replaces the text of the one on screen
				// instead of queueing another toast.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	/**
	 * Display the total track time.
	 * @param time
	 *            The time to show.
	 */
	private void setTimeTotal(String time) {
		if (timeTotalView == null) {
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	/**
	 * Make sure the useful theming colors are ready.
	 * @param color The color passed into onToolbarSwatchReady, or -1.
	 */
	private void applyThemeColors(int color) {
		// Get a color that will be noticeable against the primary toolbar theme color.
		if (color == -1) {
			// No color given. Take it from the toolbar theme.
            int themeResId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve, accentColor keeps its earlier
            // value, initially 0xDFFFFFFF. A passed color of -1 is 0xFFFFFFFF, opaque white, so
            // opaque white cannot be passed as a real color.
            if (themeResId != 0) {
                accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this,themeResId));
            }
		}
		else {
            accentColor = color;
		}
		// iconTint defaults to the accent and becomes a contrast color when the toolbar theme
		// resolves. Shuffle and repeat use iconTint; the other controls use accentColor.
		iconTint = accentColor;

		int themeResId = ThemeUtils.resolveResourceId(this,R.attr.toolbar_theme);
        if (themeResId != 0) {
            iconTint = ThemeUtils.getContrastColor(ThemeUtils.getThemedContext(this,themeResId), accentColor);
        }

		// Find controls
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, Mode.SRC_IN);
		}
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, Mode.SRC_IN);
		}
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(iconTint, Mode.SRC_IN);
		}
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(iconTint, Mode.SRC_IN);
		}
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}
	}

	/**
	 * Start IntentService {@link SetRingtoneService} to set ringtone,
	 * notification sound or alarm sound the currently selected track.
	 *
     * @param trackIndex The track index.
     * @param type RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION or
	 *            RingtoneManager.TYPE_ALARM.
	 */
	private void setRingtoneForItem(int trackIndex, int type) {
		// Requires mounted external storage. Live streams are refused, and so is a ringtone on a
		// device without a phone. Otherwise the item, the playlist folder and the type go to
		// SetRingtoneService, whose results come back to SetRingtoneReceiver.
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			// Find the item for the position.

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String errorMessage = getString(
								R.string.unable_to_set_live_stream,
								getSetTypeLabel(type));
						Toast toast = Toast.makeText(this, errorMessage,
								Toast.LENGTH_LONG);
						toast.show();
						return;
					}
					// A ringtone can only be set on a device that can make calls.
					else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra(
							"com.obderio.jaloux.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra(
							"com.obderio.jaloux.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.obderio.jaloux.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
				else {
					Toast.makeText(Audio452224.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Audio452224.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			String errorMessage = getString(
					R.string.unable_to_set_no_external_storage,
					getSetTypeLabel(type));
			Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Display the current playing time.
	 *
     * @param time
	 *            The time to show.
	 */
	private void setTimeCurrent(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}

	}

	/**
	 * Start playing a single track using the {@link AudioService}.
	 *
	 * @param trackIndex
	 *            Index of track to be played.
	 */
	private void playTrack(int trackIndex) {
		// The index is set on the activity's list, but the item is read through the adapter's
		// playlist. refreshList keeps the two on the same object. If there is no adapter, or the
		// index gives no item, nothing plays.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null && adapter.playlist != null) {
			item = adapter.playlist.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePosition(false);
				// Playback starts through startService with the track index, so the service keeps
				// running on its own and does not depend on the binding.
				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this,
						audioService.getClass());
				playIntent.putExtra(
						"com.obderio.jaloux.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);

				// Look the title view up again.
				trackTitleView = null;

				// Update the text view and seek bar.
				if (!serviceBound) {
					// Not bound yet: bind with the same intent. onServiceConnected then updates
					// the controls, and serviceBindRequested stops onStart from binding a second
					// time.
					serviceBindRequested = true;
					bindService(playIntent, serviceConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					// trackTitleView was just cleared, so updateControls replaces the title with
					// the service's now-playing text.
					updateControls();
				}
			}
		}
	}

	/**
	 * Build an event name based on the activity type.
	 *
	 * @return A lower-case string of the activity type with "_event" appended.
	 */
	private static String getEventName() {
		// Always "audio_event".
		return "Audio".toLowerCase()
				+ "_event";
	}

	/**
	 * Get the proper localized string to describe the ringtone, notification
	 * sound or alarm sound set action.
	 *
	 * @param type RingtoneManager.TYPE_RINGTONE,
	 *            RingtoneManager.TYPE_NOTIFICATION or
	 *            RingtoneManager.TYPE_ALARM.
	 * @return The label for the sound type.
	 */
	private String getSetTypeLabel(int type) {
		int resId = 0;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// The callers pass only the three RingtoneManager types.
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Update the title of the track.
	 * @param text The text to use.
	 */
	private void setTrackTitle(String text) {
		// statusText is kept even when the view cannot be found. It is saved in
		// onSaveInstanceState and lets updateControls tell whether the "no track" text is showing.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Ask the playlist manager to expand the playlist from the track arrays
	 * and save it afterwards.
	 */
	private void expandPlaylist() {
		// The intent carries only resource ids and the file name; the playlist configuration goes
		// through the manager's static setPlaylist. SAVE_AFTER_EXPANDING writes the result to the
		// same json file that loadPlaylistService reads.
		Intent playlistIntent = new Intent(
				"com.obderio.jaloux.Audio452224.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio452224_PlaylistManager.class);

		// Hand the manager the playlist configuration.

		Playlist.Builder playlistConfig = new Playlist.Builder(this);
		// Same name and id as the playlist built directly in onCreate.
		playlistConfig.name = "Audio452224/playlist_878844_686881_452224";
		playlistConfig.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistConfig.playlistMode = getShuffleMode();
		playlistConfig.repeatMode = getRepeatMode();
		playlistConfig.id = getClass().getName();
		Audio452224_PlaylistManager.setCurrentPlaylist(playlistConfig.build());

		playlistIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio452224_track_files);
		playlistIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio452224_track_titles);
		playlistIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio452224_track_descriptions);
		playlistIntent.putExtra("com.obderio.jaloux.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio452224_track_types);

		String filename = "Audio452224_playlist.json";
		playlistIntent.putExtra(
				"com.obderio.jaloux.PlaylistManager.extra.FILENAME",
				filename);

		playlistIntent.putExtra(
				"com.obderio.jaloux.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(playlistIntent);

		// The spin stops on PLAYLIST_EXPANDED, on an ERROR_EXPANDING status, or in onStop.
		startProgressAnimation();
	}

	/**
	 * Create the adapter if needed. Give it the renewed list and refresh it.
	 */
	private void refreshList() {
		// The adapter is created once; later calls only give it the current list.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView
					.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the saved list position.

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// "listIndex" is written by savePlaylistPosition in the activity's own preferences,
			// with 0 by default.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// If a play is pending, start it unless the service is already
		// playing or paused on this playlist.

		if (playlist != null) {
			if (audioService != null) {
				// A pending auto-play starts only when the service is stopped, or paused on a
				// different list, so returning while this list plays or is paused does not restart
				// it. The request is cleared either way. Without a service both flags stay set for
				// onServiceConnected.
				if (autoPlayTrack >= 0) {
					boolean isSameList = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						isSameList = true;
					}
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending) {
					boolean isSameList = false;
					if (playlist.isSameAs(audioService.getPlaylist())) {
						isSameList = true;
					}
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isSameList)) {
						playTrack(0);
					}
				}
				else {
					// Nothing is pending, so autoPlayPending needs no reset.
					return;
				}
				autoPlayPending = false;
			}
		}
	}


    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named file, separate from the getPreferences file
        // that holds the list position.
        return getSharedPreferences("com.obderio.jaloux.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
		// Try to restore the mode from shared preferences.

		Playlist.RepeatMode retval = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf never returns null; it throws IllegalArgumentException for an unknown stored
			// name. So the fallbacks below run only if getPrefs returns null.
			retval = Playlist.RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (retval == null) {
			// Revert to this container's default mode.

            if (playlist != null) {
				retval = playlist.repeatMode;
			}
			else {
				// As a last ditch effort, go to the service.

				if (audioService != null) {
					retval = audioService.getRepeatMode();
				}
				else {
					retval = Playlist.RepeatMode.OFF;
				}
			}
		}
		return retval;
	}

    private Playlist.PlaylistMode getShuffleMode() {
		// Try to restore the mode from shared preferences.

        Playlist.PlaylistMode retval = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same rule as getRepeatMode: an unknown stored name throws, and the fallbacks run
			// only without preferences.
			retval = Playlist.PlaylistMode
					.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}

		if (retval == null) {
			// Revert to this container's default mode.

            if (playlist != null) {
				retval = playlist.playlistMode;
			}
			else {
				// As a last ditch effort, go to the service.

				if (audioService != null) {
					retval = audioService.getPlaylistMode();
				}
				else {
					retval = Playlist.PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return retval;
	}

    /**
	 * Save the list position, player state and current track so the list can
	 * be shown at the same place later.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, e.g. an empty list or a row taller than the
			// screen; position 0 is stored instead.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack",
								playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Determine whether we're playing our local playlist in the service.
	 *
	 * @return true if the activity's playlist and the AudioService playlist
	 *         are the same; false otherwise.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Test whether this activity may use writeable settings.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// From API 23 changing system settings needs a separate grant, checked with canWrite;
		// below that the manifest permission is enough, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Determine whether this device has a phone modem.
	 *
	 * @return true if there is a phone service; false otherwise.
	 */
	private boolean hasPhoneService() {
		boolean retval = true;
		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null) {
			int phoneType = phoneManager.getPhoneType();
			// PHONE_TYPE_NONE means there is no phone radio. A missing TelephonyManager counts as
			// having one.
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				retval = false;
			}
		}
		return retval;
	}

	/**
	 * If we have received the menu, spin the refresh icon. Otherwise
	 * remember to do it later.
	 */
	private void startProgressAnimation() {
		// The refresh item exists only after onCreateOptionsMenu, which replays the pending flag.
		// The flag is also saved across recreation.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			progressStartPending = false;
		}
		else {
			progressStartPending = true;
		}
	}

	/**
	 * Stop the refresh icon.
	 */
	private void stopProgressAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	/**
	 * Update the interface with playing information. This method should be
	 * called (on the main thread) while it is bound to the service so it knows
	 * the current play state.
	 */
	private void updateControls() {
		// Looked up on every call because onStop sets seekBar to null. The bar is enabled, and
		// seeking allowed, only while the service plays this list.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					// Update the seek bar total time.
					seekBar.setMax(audioService.getDuration());

					// Only replace the title if none is shown yet.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						// trackTitleView is null after playTrack or onStop, so the title is
						// refreshed then too. An error message set earlier stays unless one of
						// these holds.
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Update the current progress inside the seek bar.
					String progressText;
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						progressText = TimeFormatter.format(position);
					}
					else {
						seekBar.setProgress(0);
						progressText = "0:00";
					}
					setTimeCurrent(progressText);

					// Update the total track time.
					String totalText;
					int duration = audioService.getDuration();
					if (duration != -1) {
						totalText = TimeFormatter.format(duration);
					}
					else {
						totalText = "0:00";
					}
					setTimeTotal(totalText);

					// updateControls can run several times while playing, and each call posts
					// another updater.
					if (audioService.isPlaying()) {
						// Start the periodic progress updates.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Let the user seek within the track.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar,
												  int seekPosition, boolean fromUser) {
						// fromUser skips setProgress calls made by progressUpdater and the
						// broadcasts, so they never seek. A user drag seeks only while this list
						// plays, but the time text follows the drag either way.
						if (fromUser) {
							if (audioService != null) {
								if (isCurrentPlaylistPlaying()) {
									audioService.seekTo(seekPosition);
								}
								setTimeCurrent(TimeFormatter
										.format(seekPosition));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				if (audioService != null) {
					updatePlayPauseButtons(audioService.isPlaying());
				}
				else {
					updatePlayPauseButtons(false);
				}
			}
			else {
				// Place the default message and maybe icon.
				seekBar.setEnabled(false);
				// Another list or no service: reset the controls to the idle state and stop any
				// blinking.
				seekBar.setProgress(0);
				setTimeCurrent("0:00");
				setTimeTotal("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTextBlink();

				// Toggle the play and stop buttons.
				updatePlayPauseButtons(false);

				// Notify the recyclerview to show the default visible state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // A full refresh removes the current-track highlight from the rows.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            }
        }
    }

	/**
	 * Saves the list between application restarts.
	 */
	private void savePlaylist() {
		// Saves to the same json file the load and expand paths use.
		String filename = "Audio452224_playlist.json";
		Intent intent = new Intent(
				"com.obderio.jaloux.Audio452224.PlaylistManager.action.SAVE",
				null, this, Audio452224_PlaylistManager.class);
		intent.putExtra(
				"com.obderio.jaloux.PlaylistManager.extra.FILENAME",
				filename);

		// The playlist goes to the manager through a static field before the service starts, since
		// the intent carries only the file name.
		Audio452224_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Start flashing the current time if it isn't flashing yet.
	 */
	private void startTextBlink() {
		if (blinker != null) {
			// running prevents posting the runnable a second time while blinking is already
			// active.
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.delay);
				blinker.running = true;
			}
		}
	}

	/**
	 * Turn text flashing off if it is showing.
	 */
	private void stopTextBlink() {
		if (blinker != null) {
			if (timeCurrentView != null) {
				blinker.handler.removeCallbacks(blinker.runnable);
				blinker.running = false;
				// Left visible, so stopping between toggles never leaves the time hidden.
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public final void onPlaylistItemSelected(int position) {
		// A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Every item uses the action as group and the track position as item id;
		// onContextItemSelected relies on both. Track info is offered only when the item exists,
		// and ringtone only on devices with a phone.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				// Find the track in the playlist.
				AudioItem item = playlist.getItem(position);
				// Set the context menu title at the specific index
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(CONTEXT_MENU_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasPhoneService()) {
					menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(CONTEXT_MENU_SHARE_AUDIO, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio452224_activity_title);
	}

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The grant is read back with canWriteSettings rather than from resultCode.
		// startMediaAction may then still ask for storage permission.
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Now that we have permission to write settings, take
				// the action that we were going to take before.

				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					// Both pending values must still be set; a cancelled dialog will have cleared
					// them.
					startMediaAction(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Handle the play button clicks.
				case R.id.play:
					// Play hands this list to the service and plays its current index, or 0
					// without a list. Prev and next moves made while another list played therefore
					// take effect here.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent playIntent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						playIntent
								.putExtra(
										"com.obderio.jaloux.extra.TRACK_INDEX",
										playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent
								.putExtra(
										"com.obderio.jaloux.extra.PLAYER_TYPE",
										0);
						startService(playIntent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				// Handle the pause button clicks.
				case R.id.pause:
					if (audioService != null) {
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stopIntent);
					}
					break;

				// When this list is playing the service is bound, because isCurrentPlaylistPlaying
				// requires it. Otherwise only the local index moves, and Play picks it up later.
				case R.id.prev:
					// Find out whether we're changing the list or advancing a
					// track.
					if (isCurrentPlaylistPlaying()) {
						// Go back to the previous song.
						Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
								audioService.getClass());
						startService(prevIntent);
					} else {
						// Perform this action on this local list until the user
						// presses Play.
						if (playlist != null) {
							playlist.movePrevious();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(Audio452224.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				case R.id.next:
					// Find out whether we're changing the list or advancing a
					// track.
					if (isCurrentPlaylistPlaying()) {
						// Advance to the next song.
						Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
								audioService.getClass());
						startService(nextIntent);
					}
					else {
						// Perform this action on this local list until the user
						// presses Play.
						if (playlist != null) {
							playlist.moveNext(Playlist.MoveReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(Audio452224.this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Handle shuffle toggling.
				case R.id.indicator_shuffle:
					// The toggle reads the stored mode, so it works before the service is bound.
					if (getShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaylistMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;

				// Handle repeat toggling.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
					switch (mode) {
					// Toggle from off to repeat one song.

					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;

					// Toggle from repeat one song to repeat entire list.

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;

					// Toggle repeating off.

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Use the menu item's integer ID as the track index on the playlist.
		int trackIndex = item.getItemId();

		// Items from this activity's context menu carry the track index as id; an item with id -1
		// goes to the superclass.
		if (trackIndex == -1) {
			// The menu item extras are not set.

			return super.onContextItemSelected(item);
		}

		boolean retval = true;

		// Based on the menu item group, take the desired action.
		switch (item.getGroupId()) {
		// pendingItem must be set before showDialog, because onPrepareDialog starts the fetch from
		// it.
		case CONTEXT_MENU_TRACK_INFO: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		case CONTEXT_MENU_SET_AS_RINGTONE: {
			if (ringtoneEnabled) {
				// Actually take the action.

				if (canWriteSettings()) {
					// Setting a sound takes two grants: write-settings here, then storage in
					// startMediaAction.
					startMediaAction(REQUEST_CODE_SET_RINGTONE,
							trackIndex);
				}
				else {
					// Get our permission. Don't take action yet.

					requestWriteSettingsPermission(
							REQUEST_CODE_SET_RINGTONE, trackIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_SET_AS_NOTIFICATION: {
			if (notificationEnabled) {
				if (canWriteSettings()) {
					startMediaAction(REQUEST_CODE_SET_NOTIFICATION,
							trackIndex);
				}
				else {
					// Get our permission. Don't take action yet.

					requestWriteSettingsPermission(
							REQUEST_CODE_SET_NOTIFICATION, trackIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_SET_AS_ALARM: {
			if (alarmEnabled) {
				if (canWriteSettings()) {
					startMediaAction(REQUEST_CODE_SET_ALARM, trackIndex);
				}
				else {
					// Get our permission. Don't take action yet.

					requestWriteSettingsPermission(
							REQUEST_CODE_SET_ALARM, trackIndex);
				}
			}
			break;
		}
		case CONTEXT_MENU_SHARE_AUDIO: {
			if (shareEnabled) {
				Intent shareIntent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						// Share what we're listening to as plain text.
						String listeningToText = buildNowPlayingText(audioItem);
						if (listeningToText.length() == 0) {
							// Fall back to the default title.
							String stationText = StringHelper.getTitle(this,
									defaultTitleRes);
							listeningToText = getString(
									R.string.listening_to, stationText);
						}
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								listeningToText);
					}
					else {
						Toast.makeText(Audio452224.this,
								R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
					}
				}
				else {
					Toast.makeText(Audio452224.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		}
		// Both go through playTrack, which resets startPosition and turns resume off.
		case CONTEXT_MENU_PLAY:
		case CONTEXT_MENU_RESUME: {
			playTrack(trackIndex);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case CONTEXT_MENU_PAUSE: {
			// Pause and stop act only on the row that is the current track of the list the service
			// is playing.
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePosition(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(pauseIntent);
			}
			break;
		}
		case CONTEXT_MENU_STOP: {
			if (audioService != null && playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePosition(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			break;
		}
		case CONTEXT_MENU_RESTART: {
			// Restart needs the audio service bound. On the playing track it seeks to 0; on any
			// other row it only resets the cached position, so a later play starts from the
			// beginning.
			if (audioService != null) {
				if (playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startPosition = 0;
						audioService.setResumePosition(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getFile(trackIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setPosition(playlist.getFile(trackIndex), 0);
						changed = true;
					}

					if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
		}

		case CONTEXT_MENU_BACKGROUND_DOWNLOAD: {
			// download and play

			if (playlist != null) {
				AudioItem audioItem = playlist
						.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (audioItem.type.isLiveStream() == false) {
							// Each PendingIntent gets its own request code from IdGenerator. Equal
							// request codes with matching intents would resolve to the same
							// PendingIntent.
							int requestCode = IdGenerator.nextId();
							String audioTitle = audioItem.title;
							Intent playIntent = new Intent(
									"com.obderio.jaloux.audio.action.PLAY",
									null, this,
									AudioService.class);
							playIntent.putExtra("com.obderio.jaloux.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.obderio.jaloux.extra.PLAYER_TYPE", 0);
							// The play intent carries the playlist id, the manager prefix and a
							// PendingIntent that loads the same json file.
							playIntent.putExtra("com.obderio.jaloux.extra.PLAYLIST_ID", playlist.id);
							String playlistManagerPrefix = Audio452224_PlaylistManager.getActionPrefix();
							playIntent.putExtra("com.obderio.jaloux.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
							if (audioTitle != null && !audioTitle.isEmpty()) {
								playIntent.putExtra("com.obderio.jaloux.extra.TITLE", audioTitle);
							}
							String filename = "Audio452224_playlist.json";
							Intent loadIntent = Audio452224_PlaylistManager.createLoadIntent(this, filename);
							playIntent.putExtra("com.obderio.jaloux.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
							PendingIntent playbackIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playbackIntent != null) {
								if (audioCacheService != null) {
									// With the cache service bound, the call is direct; otherwise
									// a DOWNLOAD intent with AUTOPLAY true carries the same
									// playback PendingIntent.
									audioCacheService.download(audioItem.uri, false, true, playbackIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.obderio.jaloux.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.obderio.jaloux.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.obderio.jaloux.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.obderio.jaloux.extra.AUTOPLAY_INTENT", playbackIntent);
									startService(downloadIntent);
								}
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								// Returns early, skipping the analytics calls below.
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_CACHE_DOWNLOAD: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (audioItem.type.isLiveStream() == false) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);
							}
							else {
								// Without a bound cache service, ask it to
								// download through an intent.
								Intent downloadIntent = new Intent("com.obderio.jaloux.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obderio.jaloux.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.obderio.jaloux.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_CACHE_DELETE: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteFile(audioItem.uri);
					}
					else {
						// Without a bound cache service, ask it to delete
						// through an intent.
						Intent downloadIntent = new Intent("com.obderio.jaloux.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.obderio.jaloux.extra.FROM_URI", audioItem.uri);
						startService(downloadIntent);
					}
				}
			}
			break;
		}
		case CONTEXT_MENU_CACHE_ABORT: {
			// Abort needs a bound cache service and acts only on QUEUED or DOWNLOADING items. The
			// FileDownloader cancel carries the uri, the current time and the cache file name.
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Cancel a queued or running download.
					String uri = audioItem.uri;
					if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
						CacheItem.State state = audioCacheService.cacheMap.getState(uri);
						if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
							Intent cancelIntent = new Intent("com.obderio.jaloux.FileDownloader.action.CANCEL",
									null, audioCacheService.getApplicationContext(), FileDownloader.class);
							cancelIntent.putExtra("com.obderio.jaloux.extra.FROM_URI", uri);
							cancelIntent.putExtra("com.obderio.jaloux.extra.TIMESTAMP",
									System.currentTimeMillis());
							cancelIntent.putExtra("com.obderio.jaloux.extra.AUDIO_CACHE_FILENAME",
									audioCacheService.currentFile);
							audioCacheService.startService(cancelIntent);
						}
					}
				}
			}
			break;
		}
		default: {
			retval = super.onContextItemSelected(item);
			break;
		}
		}

		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every receiver in this activity is registered with this local manager, so only
		// in-process broadcasts reach them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio452224_activity_title);

		// Inflate the media controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id from its layout. onToolbarSwatchReady
			// later finds R.id.music_controls as a LinearLayout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Must exist in audio_main; recyclerView is used without null checks throughout.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = StringHelper.getDefaultTitleResId(this);
		}

		// Restore the track info dialog state.
		boolean trackInfoPending;
		// trackInfoPending is true when the info dialog was showing or a fetch was pending. A
		// playlist load then gets a max age of 0 instead of one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Three start paths. No playlist yet and expandable: load from json with a max age of one
		// day (86,400,000 ms), or 0 while track info is restored. No playlist and not expandable:
		// build it now from the resource arrays. Otherwise restore the refresh flags, and spin if
		// an expansion is still running.
		if (!Audio452224_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylistService(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Build the playlist from the track arrays.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Audio452224/playlist_878844_686881_452224";
				builder.state = Playlist.Builder.State.STARTED;
				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio452224_track_files);
				String[] titles = resources.getStringArray(R.array.Audio452224_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio452224_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio452224_track_types);
				builder.items = null;
				builder.state = Playlist.Builder.State.STARTED;
				// The four arrays must all have the same length; if they don't, items stays null.
				// Every types[i] must be an AudioItem.Type constant name, or valueOf throws. The
				// timestamp and FINISHED state are set even when the arrays do not match.
				load: {
					if (files != null && titles != null && descriptions != null && types != null
							&& files.length == titles.length && files.length == descriptions.length
							&& files.length == types.length) {
						builder.items = new ArrayList<>(files.length);
						for (int i = 0, count = files.length; i < count; i++) {
							if (builder.state == Playlist.Builder.State.CANCELLED) {
								break load;
							}
							AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
							AudioItem.Builder itemBuilder = new AudioItem.Builder();
							itemBuilder.uri = files[i];
							itemBuilder.title = titles[i];
							itemBuilder.description = descriptions[i];
							itemBuilder.type = type;
							builder.items.add(itemBuilder.build());
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.Builder.State.FINISHED;
				}
				builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
				builder.playlistMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio452224_PlaylistManager.isExpanding(this)) {
				startProgressAnimation();
			}
		}

		// Volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 takes the accent from the toolbar theme; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
			// Cancelling the progress dialog cancels the running fetch and clears pendingItem.
			// removeDialog makes the next showDialog build a fresh dialog.
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							if (currentTask != null) {
								currentTask.cancel(true);
								currentTask = null;
								pendingItem = null;
								removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
							}
						}
					});
			return progressDialog;
		}
		case DIALOG_SHOW_TRACK_INFO: {
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the rows;
			// replaced each time this dialog is created.
			trackInfoView = inflater.inflate(
					R.layout.audio_track_info, null);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.track_info_dialog_title);
			AlertDialog trackInfoDialog = alertDialogBuilder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog,
												  final int id) {
							// Cleared on the button and on cancel, so a recreated activity does
							// not reopen the dialog.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface arg0) {
							showingTrackInfo = false;
						}
					})
					.create();
			return trackInfoDialog;
		}
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When enabled, the share item is always shown as an action with its icon; otherwise it is
		// removed.
		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			// Sharing is turned off; hide the share item.
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only while a refresh is possible; a spin requested earlier starts
		// now.
		if (refreshNeeded) {
			// Cache the refresh item for stopping the animation lazily.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending) {
				startProgressAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager
				.loadBanner(this,
						findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancelling here stops a fetch from reaching a destroyed activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// The binding itself is released in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;

		switch (item.getItemId()) {

		// Share the currently playing song.

		case R.id.share: {
			String listeningToText = "";
			// With a track loaded, the service's now-playing text is shared even if the service
			// plays another list; URL items get their uri appended. Otherwise the current item of
			// this list is shared, and an empty result falls back to the default title.
			if (audioService != null && audioService.isTrackLoaded()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null) {
					if (nowPlayingText.length() > 0) {
						if (nowPlayingText.equals(getString(R.string.no_track)) == false) {
							listeningToText = getString(R.string.listening_to, nowPlayingText);
						}
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (audioItem.isUrl()) {
						if (listeningToText.length() > 0) {
							listeningToText += " ";
						}
						listeningToText += audioItem.uri;
					}
				}
			}
			else if (playlist != null) {
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					listeningToText = buildNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (listeningToText.length() == 0) {
				// Fall back to the default title.
				String stationText = StringHelper.getTitle(this,
						defaultTitleRes);
				listeningToText = getString(R.string.listening_to,
						stationText);
			}
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					listeningToText);
			startActivity(shareIntent);
			retval = true;
			break;
		}

		// Allow the overflow refresh menu button access to refresh.

		case R.id.refresh: {
			// Expand the latest list, then save it.
			savePlaylistPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			retval = true;
			break;
		}

		// Go to the current track.

		case R.id.goto_current_track: {
			Toast.makeText(Audio452224.this,
					R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			retval = true;
			break;
		}

		// The shuffle entries leave retval false, so the superclass also sees them. The repeat
		// entries return true only when a playlist exists.
		case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off: {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
				retval = true;
			}
			break;
		}
		case R.id.repeat_mode_single: {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				retval = true;
			}
			break;
		}
		case R.id.repeat_mode_all: {
			if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				retval = true;
			}
			break;
		}
		case R.id.stop: {
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			retval = true;
			break;
		}
		}

		// Items not handled here go to the superclass.
		if (retval == false) {
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Save the position so we appear in the same spot on return.

		savePlaylistPosition();

		// Cleared on every pause; set again only when a configuration change retains the instance.
		retainedInstance = false;
	}

	/**
	 * Fill the track info dialog's rows from the trackInfo* fields.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleText = trackInfoView
					.findViewById(R.id.title_text);
			if (titleText != null) {
				if (trackInfoTitle != null
						&& trackInfoTitle.length() > 0) {
					titleText.setText(trackInfoTitle);
				} else {
					titleText.setText(R.string.track_has_no_title);
				}
			}
			View artistHeading = trackInfoView
					.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0) {

				if (artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if (artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if (artistText != null) {
					artistText.setVisibility(View.GONE);
				}
			}
			View albumHeading = trackInfoView
					.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = trackInfoView
					.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

				if (albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if (albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if (albumText != null) {
					albumText.setVisibility(View.GONE);
				}
			}
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = trackInfoView
					.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {

				if (yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if (yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if (yearText != null) {
					yearText.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = trackInfoView
					.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView
					.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0) {

				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if (shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if (shoutcastText != null) {
					shoutcastText.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = trackInfoView
					.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView
					.findViewById(R.id.description_line);
			TextView descriptionText = trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0) {

				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scroller = trackInfoView
							.findViewById(R.id.scrollview);
					if (scroller != null) {
						// Posted because the text has not been laid out yet; scrolling at
						// once would stop at the old height.
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (descriptionText != null) {
					descriptionText.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Forget what the track info dialog showed.
	 */
	void clearTrackInfoDialog() {
		trackInfoTitle = null;
		trackInfoArtist = null;
		trackInfoAlbum = null;
		trackInfoYear = null;
		trackInfoShoutcast = null;
		trackInfoDescription = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Open the track info dialog.
	 */
	void showTrackInfoPanel() {
		showDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * Fill in the dialogs each time they are shown so the views reflect the
	 * current track info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_SHOW_TRACK_INFO: {
			// Runs on every show, including after recreation. Each section with an empty field is
			// hidden together with its heading and separator line.
			if (showingTrackInfo) {
				refreshTrackInfoViews();
			}
			break;
		}
		case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
			// Live streams fetch shoutcast metadata unless the url failed before. Other items go
			// through the asset or remote loader. Every outcome ends in showTrackInfo, which
			// removes the progress dialog.
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (hasNewHtml(audioItem.uri)) {
						// Restore the pending track info.
						pendingItem = audioItem;

						// Fetch the stream's metadata.
						MetadataLoader.ShoutcastMetadataHandler metadataHandler = new MetadataLoader.ShoutcastMetadataHandler() {
							@Override
							public void onSuccess(final StreamMetadata metadata) {
								showTrackInfo(audioItem, metadata);
							}

							@Override
							public void onError(long count) {
								showTrackInfo(audioItem, StreamMetadata.empty());
							}
						};
						MetadataLoader task = new MetadataLoader(metadataHandler);
						// currentTask is set before execute, so a cancel of the dialog can reach
						// the task.
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
					}
					else {
						// This url failed before; show what we have.

						showTrackInfo(audioItem, StreamMetadata.empty());
					}
				}
				else {
					// Restore the pending track info.

					pendingItem = audioItem;

					// Success passes empty metadata and error passes null; showTrackInfo treats
					// both the same and shows the item's title and description.
					AudioAsyncTaskHandler callback = new AudioAsyncTaskHandler() {
						@Override
						public void onSuccess(final long count) {
							showTrackInfo(audioItem, StreamMetadata.empty());
						}

						@Override
						public void onError(long count) {
							showTrackInfo(audioItem, null);
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataLoader task = new AssetMetadataLoader(callback);
						currentTask = task;
						try {
							String path = audioItem.uri;
							AssetFileDescriptor dataSource = null;
							// Assets are opened at "folder/uri" when the playlist folder is
							// non-empty, e.g. folder "audio" and uri "a.mp3" give "audio/a.mp3".
							String assetFolder = playlist.folder;
							if (assetFolder != null
									&& "".equals(assetFolder) == false) {
								path = assetFolder + "/" + path;
							}
							// openFd throws an IOException for a missing asset and for one stored
							// compressed in the APK; the catch then shows title-only info.
							dataSource = getAssets().openFd(path);
							task.execute(new AssetFileDescriptor[] { dataSource });
						}
						catch (IOException e) {
							e.printStackTrace();

							// The task won't run.

							currentTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, null);
									}
								});
							}
						}
					}
					else {
						RemoteMetadataLoader task = new RemoteMetadataLoader(callback);
						currentTask = task;
						task.execute(new String[] { audioItem.uri });
					}
				}
			}
			else {
				// Nothing to show; remove the dialog.

				if (handler != null) {
					// Posted, so the dialog is not removed from inside its own prepare call.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
						}
					});
				}
			}
			break;
		}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Enable the correct shuffle mode.

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				// SEQUENTIAL checks "off"; any other mode checks "on".
				int menuItemId = R.id.shuffle_mode_on;
				switch (shuffleMode) {
				case SEQUENTIAL:
					menuItemId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
					menuItemId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Enable the correct repeat mode.

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		boolean havePermission;
		// Answers to the storage request made by startMediaAction. An empty grantResults means the
		// request was interrupted and counts as refused. Only the first result is read, since one
		// permission was requested.
		switch (requestCode) {
		case REQUEST_CODE_SET_RINGTONE: {
			havePermission = false;
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					havePermission = true;
				}
			}
			if (havePermission) {
				setRingtoneForItem(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case REQUEST_CODE_SET_NOTIFICATION: {
			havePermission = false;
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					havePermission = true;
				}
			}
			if (havePermission) {
				setRingtoneForItem(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case REQUEST_CODE_SET_ALARM: {
			havePermission = false;
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					havePermission = true;
				}
			}
			if (havePermission) {
				setRingtoneForItem(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// The request is finished; restore default values.

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// On return, an EXPANDED status expands again, and a SAVED status reloads the json with a
		// one-day max age. Any other status does nothing.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio452224_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistService(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// pendingItem is saved only while a fetch is pending. The scroll offset is read only while
		// the info dialog is showing; otherwise the last value is kept.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Ask the ScrollView how far it is from the top in order to restore
		// that state.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		// Store everything to recreate this dialog later.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.

		if (!serviceBound) {
			// Don't bind yet if we're already trying.
			if (!serviceBindRequested) {
				// serviceBindRequested prevents a second bind while one is still connecting;
				// onStop resets it after unbinding.
				serviceBindRequested = true;
				Intent playIntent = new Intent("com.obderio.jaloux.audio.action.START",
						null, this, AudioService.class);
				playIntent.putExtra("com.obderio.jaloux.extra.PLAYER_TYPE",
						0);
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Bind to the cache service; cacheServiceConnection opens the shared cache file.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Connect receiver to update the seek bar where we are.
		if (audioReceiver == null) {
			// The receivers are registered here and unregistered in onStop, and their fields are
			// nulled there, so each is registered at most once per start.
			IntentFilter intentFilter = new IntentFilter(
					"com.obderio.jaloux.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.obderio.jaloux.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.obderio.jaloux.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.obderio.jaloux.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.obderio.jaloux.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
		}

		// Connect receiver for the ringtone service's results.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.obderio.jaloux.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.obderio.jaloux.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		// Connect receiver for the playlist manager's results.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Before the service connects, this shows the idle "no track" state.
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the list between application restarts.

		if (playlistExpandable) {
			// No save while the manager is busy, so it never overlaps a running load or expand.
			if (Audio452224_PlaylistManager.isLoadingOrExpanding(this) == false) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding does not stop playback that was started with startService.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Drop the view references; they are looked up again when needed.
		trackTitleView = null;
		seekBar = null;

		// Don't leave the refresh icon spinning.
		stopProgressAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
		// -1 means no toolbar color; toolbarColor keeps its earlier value.
		if (primaryColor != -1) {
			// Save this for when the media controls show up later:

			toolbarColor = primaryColor;

			// Apply this color to the media controls:

			LinearLayout mediaLayout = findViewById(R.id.music_controls);
			if (mediaLayout != null) {
				mediaLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the ringtone service's results.
	 *
	 * @see BroadcastReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obderio.jaloux.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.obderio.jaloux.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Takes over playlists loaded or expanded by the playlist manager.
	 *
	 * @see BroadcastReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before `playlist` is replaced, so it compares the service's list with
				// the old one. A service without a playlist counts as the same. The value is true
				// only when audioService is non-null, which guards the dereference below.
				boolean hasSamePlaylists = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						hasSamePlaylists = p.isSameAs(playlist);
					}
					else {
						hasSamePlaylists = true;
					}
				}
				// Modes come from preferences and override whatever the loaded list carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio452224_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					// The manager's static playlist becomes the activity's own object; it is given
					// to the adapter and the service by reference.
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Hand the new playlist to the audio service, keeping
					// the playing track where possible.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					// A same or empty service list gets the new object outright, even when
					// syncServicePlaylist returned early.
					if (hasSamePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

                    updateControls();

					// Flash the time if the service is paused on this
					// playlist.

					if (audioService != null) {
						if (isCurrentPlaylistPlaying()) {
							if (audioService.getState() == AudioService.State.Paused) {
								startTextBlink();
							}
						}
					}
				}
			}
			else if ("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist yet. Expand a new one; it will be
				// saved after that.

				expandPlaylist();
			}
			else if ("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean hasSamePlaylists = false;
				if (audioService != null) {
					Playlist p = audioService.getPlaylist();
					if (p != null) {
						hasSamePlaylists = p.isSameAs(playlist);
					}
					else {
						hasSamePlaylists = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio452224_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					// Hand the new playlist to the audio service, keeping
					// the playing track where possible.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (hasSamePlaylists) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// No matter what, stop showing the animation.

				stopProgressAnimation();
			}
			else if ("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.obderio.jaloux.Audio452224.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateText = intent
						.getStringExtra("com.obderio.jaloux.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// The status text must name a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING stops the spin.
					PlaylistStatus status = PlaylistStatus.valueOf(stateText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopProgressAnimation();
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives the audio cache service's broadcasts.
	 *
	 * @see BroadcastReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the ui and player.
	 *
	 * @see BroadcastReceiver
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast about another list is ignored, errors included.
			if (!isCurrentPlaylistPlaying()) {
				// The service is playing another playlist.
				return;
			}

			if ("com.obderio.jaloux.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent
						.getStringExtra("com.obderio.jaloux.extra.STATE");
				intent.getIntExtra("com.obderio.jaloux.extra.PLAYER_TYPE", 0);
				// STATE must hold a State name; a null or unknown name makes valueOf throw.
				AudioService.State state = AudioService.State
						.valueOf(stateText);
				switch (state) {
				case Stopped: {
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");

					// Toggle the play and stop buttons.
					updatePlayPauseButtons(false);
					stopTextBlink();
					// On stop the title is cleared unless it already reads "no track".
					if (statusText != null) {
						if (statusText.equals(getString(R.string.no_track)) == false) {
							setTrackTitle("");
						}
					}
					break;
				}
				case Playing: {
					// updateControls also restarts the progress updater while playing.
					updateControls();

					// Toggle the play and stop buttons.
					updatePlayPauseButtons(true);
					stopTextBlink();
					break;
				}
				case Preparing: {
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// Toggle the play and stop buttons.
					updatePlayPauseButtons(true);
					stopTextBlink();

					// Start out at the beginning.
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				}
				case Paused: {
					// Toggle the play and stop buttons.
					updatePlayPauseButtons(false);
					// progressUpdater stops by itself once isPlaying is false.
					startTextBlink();
					break;
				}
				default:
					break;
				}

				// Update the recycler view to highlight the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.obderio.jaloux.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Ignored while seekBar is null, i.e. after onStop and before the first lookup.
				if (seekBar != null) {
					int pos = intent.getIntExtra(
							"com.obderio.jaloux.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeCurrent(TimeFormatter.format(pos));
				}
			}
			else if ("com.obderio.jaloux.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.obderio.jaloux.extra.NOW_PLAYING_TEXT");
				// Empty text becomes "no track". While the service is stopped, other text is
				// blanked unless the title already reads "no track".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null) {
					// While the service is stopped, clear the title
					// unless it already shows "no track".
					if (audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null) {
							if (statusText
									.equals(getString(R.string.no_track)) == false) {
								text = "";
							}
						}
					}
				}
				setTrackTitle(text);
			}
			else if ("com.obderio.jaloux.broadcast.TRACK_CHANGED"
					.equals(action)) {
			}
			else if ("com.obderio.jaloux.broadcast.ERROR"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.obderio.jaloux.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's items in line with the files
	 * on storage and with the current playback state.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Every read goes through this activity field, and doInBackground reads the activity's
		 * fields off the main thread.
		 */
		Audio452224 activity;

		@Override
		protected final Object doInBackground(Object... params) {
			// Set when any cache state changes; onPostExecute then refreshes the list.
			boolean stateChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				String extStorageState = Environment
						.getExternalStorageState();
				boolean externalCacheReady = false;
				// A read-only mount is enough, since only file existence is checked.
				if (Environment.MEDIA_MOUNTED.equals(extStorageState)
						|| Environment.MEDIA_MOUNTED_READ_ONLY
								.equals(extStorageState)) {
					externalCacheReady = true;
				}
				boolean downloadAllowed = CacheSettings.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem activeItem;
					if (isSamePlaylist) {
						activeItem = activity.audioService.getCurrentItem();
					}
					else {
						activeItem = AudioItem.empty();
					}
					// The loop checks isCancelled on every item; onStop cancels the task.
					for (int i = 0, count = activity.playlist.size(); isCancelled() == false && i < count; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							// Sync this file's cache if available.
							String uri = audioItem.uri;
							boolean isThisCurrentTrack = false;
							if (activeItem != null && audioItem.uri != null && activeItem.uri != null) {
								// The uris are normalized and compared ignoring case to find the
								// playing track.
								if (AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(activeItem.uri))) {
									isThisCurrentTrack = true;
								}
							}
							if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A saved item whose file has vanished is marked unsaved. A
								// DOWNLOADED item becomes saved when its file exists and goes back
								// to NONE when it does not. Both count as changes.
								if (cacheItem.saved) {
									boolean cachedFileIsPresent = false;
									if (externalCacheReady) {
										if (activity.audioCacheService != null) {
											if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
												File cachedFile = new File(
														activity.audioCacheService.getCachePath(cacheItem.filename));
												if (cachedFile.exists()) {
													cachedFileIsPresent = true;
												}
											}
										}
									}
									if (cachedFileIsPresent == false) {
										// The saved file is gone.
										activity.audioCacheService.setPinned(uri, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// Mark the download as saved if its file
									// exists, else reset it.
									boolean cachedFileIsPresent = false;
									if (externalCacheReady) {
										if (activity.audioCacheService != null) {
											if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
												File cachedFile = new File(
														activity.audioCacheService.getCachePath(cacheItem.filename));
												if (cachedFile.exists()) {
													cachedFileIsPresent = true;
												}
											}
										}
									}
									if (cachedFileIsPresent) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										// Reset the state from downloaded to
										// the default not downloaded state.
										activity.audioCacheService
												.setState(uri,
														CacheItem.State.NONE);
									}
									stateChanged = true;
								}
								CacheItem.State downloadState = cacheItem.state;
								// Start queued downloads when downloading is allowed.
                                if (downloadAllowed &&
										downloadState == CacheItem.State.QUEUED) {
                                    // Queued downloads start only when downloading is allowed and
                                    // the item is a downloadable non-live track.
                                    if (audioItem.isDownloadable() && audioItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (downloadState == CacheItem.State.PLAYING ||
										downloadState == CacheItem.State.STREAMING) {
									// PLAYING or STREAMING is kept only on the track playing from
									// this list; every other item is set to STOPPED.
									if (!isSamePlaylist || !isThisCurrentTrack) {
										// Turn off items marked as streaming or
										// playing that are not the track
										// playing from the current playlist.
										activity.audioCacheService.setState(uri,
												CacheItem.State.STOPPED);
										stateChanged = true;
									}
								}
							}
							// Update the state of the track that is playing
							// from this playlist.
							if (isSamePlaylist && isThisCurrentTrack) {
								CacheItem.State downloadState;
								// The current track's cache state mirrors the service: STREAMING
								// or PLAYING while playing, PAUSED while paused. Any other state
								// leaves it unchanged.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService
											.isStreaming()) {
										downloadState = CacheItem.State.STREAMING;
									}
									else {
										downloadState = CacheItem.State.PLAYING;
									}
								}
								else if (activity.audioService.isPaused()) {
									downloadState = CacheItem.State.PAUSED;
								}
								else {
									// Don't do anything.
									continue;
								}
								activity.audioCacheService.setState(uri,
										downloadState);
								stateChanged = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service only the file checks run; playback states are
					// left alone.
					for (int i = 0, count = activity.playlist.size(); isCancelled() == false && i < count; i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							// Sync this file's cache if available.
							String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.saved) {
									boolean cachedFileIsPresent = false;
									if (externalCacheReady) {
										if (activity.audioCacheService != null) {
											if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
												File cachedFile = new File(
														activity.audioCacheService.getCachePath(cacheItem.filename));
												if (cachedFile.exists()) {
													cachedFileIsPresent = true;
												}
											}
										}
									}
									if (cachedFileIsPresent == false) {
										// The saved file is gone.
										activity.audioCacheService.setPinned(uri, false);
										stateChanged = true;
									}
								} else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
									// Mark the download as saved if its file
									// exists, else reset it.
									boolean cachedFileIsPresent = false;
									if (externalCacheReady) {
										if (activity.audioCacheService != null) {
											if (cacheItem.filename != null && cacheItem.filename.length() > 0) {
												File cachedFile = new File(
														activity.audioCacheService.getCachePath(cacheItem.filename));
												if (cachedFile.exists()) {
													cachedFileIsPresent = true;
												}
											}
										}
									}
									if (cachedFileIsPresent) {
										activity.audioCacheService.setPinned(uri, true);
									} else {
										// Reset the state from downloaded to
										// the default not downloaded state.
										activity.audioCacheService
												.setState(uri,
														CacheItem.State.NONE);
									}
									stateChanged = true;
								}
							}
						}
					}
				}
			}

			return Boolean.valueOf(stateChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Refresh the list if any cache state changed.
			Boolean actionResult = (Boolean) result;
			// A cancelled task never refreshes the list.
			if (isCancelled() == false) {
				if (actionResult.booleanValue()) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
