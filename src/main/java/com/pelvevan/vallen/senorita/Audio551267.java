/*
 * Shows an audio playlist in a RecyclerView with transport controls and drives a bound
 * AudioService through start intents while reading its state directly for the seek bar, title and
 * buttons. The playlist is built at once from resource arrays, or, when those arrays need
 * expanding, it is loaded or expanded by Audio551267_PlaylistManager and arrives through a local
 * broadcast handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three local receivers; onStop saves the playlist, cancels the cache task, unbinds and
 * unregisters, so each start is paired with one stop. Shuffle and repeat modes persist in shared
 * preferences, and a CacheRefreshTask started on each cache connection reconciles download and
 * playing flags with the files on disk. A context menu per row handles ringtone, notification and
 * alarm sounds (behind write-settings and storage permission steps), sharing, track info dialogs
 * and downloads.
 */
package com.pelvevan.vallen.senorita;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.graphics.PorterDuff;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio551267 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * This named preferences file holds only REPEAT_MODE and PLAYLIST_MODE. It is separate from
	 * getPreferences, the activity-private file that holds listIndex, playerState and
	 * currentTrack.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.pelvevan.vallen.senorita.AudioActivity", Context.MODE_PRIVATE);
	}

	private static boolean LOG = true;

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettings;
	 * onActivityResult matches it to resume a pending ringtone request.
	 */
	private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Intent extra naming a track index to start playing; onCreate reads it only when there is no
	 * saved state.
	 */
	private static final String AUTOPLAY_TRACK_EXTRA = "AutoPlayTrack";

	private int toolbarColor;
	/* ======================================
       == Audio
       ====================================*/
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private String statusText;
	/**
	 * applyColors replaces these when the toolbar theme resolves or a color is passed in; primary
	 * tints the main controls and active indicators, secondary tints the inactive shuffle and
	 * repeat indicators.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * The list shown on screen. It is replaced by the manager's loaded or expanded list, or by the
	 * service's own instance when both hold the same tracks, so index and state are then shared
	 * with the service.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Bound in every onStart and unbound in every onStop. Each new connection starts a fresh
	 * CacheRefreshTask, so cache flags are reconciled again whenever the screen returns.
	 */
	private android.content.ServiceConnection cacheConnection = new android.content.ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder obj) {
			// On connect, switches to the shared cache file, then merges and deletes this screen's old one.
			audioCacheService = (AudioCacheService) ((ServiceBinder) obj).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio551267_cache.dat");
			// The task is an inner class but gets the activity through this field, and its
			// background loop reads playlist, audioService and audioCacheService from it.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.activity = Audio551267.this;
			cacheRefreshTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheObserver cacheObserver;

	/**
	 * Pending ringtone, notification or alarm request (1, 2 or 3) and the row it is for, kept
	 * across the permission dialog or the settings screen; -1 in both means nothing pending. Every
	 * outcome path resets both to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Track index from the launching intent, -1 when none. It is consumed once by whichever of the
	 * service connection or refreshAdapter first has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Non-null only while the options menu keeps the refresh action; when it is null,
	 * startRefreshAnimation records startProgressOnReady instead so the menu can start the
	 * animation once it is built.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * On connect this reads the service reference, refreshes the controls, restarts the
	 * paused-time blink if the service is paused on this list, reconciles the two playlists and
	 * then honours any pending autoplay. The shuffle and repeat icons are redrawn from preferences
	 * last.
	 */
	private android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {

		@Override
		public final void onServiceConnected(
			ComponentName className, IBinder obj) {
			ServiceBinder binder = (ServiceBinder) obj;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updateServiceUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.State.Paused) {
					if (blinkHelper != null) {
						blinkHelper.start();
					}
				}
			}
			// Runs only when the playlist already exists; for an expandable list it is still null
			// here, and refreshAdapter handles autoplay once the manager delivers the list.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list is handed this one without starting playback, so next,
				// previous and the seek bar act on the list on screen.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
				} else if (playlist.sameTracks(serviceList)) {
					playlist = serviceList;
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}
				// The explicit index takes precedence over a pending play-from-start. Both are
				// cleared even when playTrack returns early because no adapter row exists yet.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * onStart binds only when both flags are false, and onStop unbinds when either is true, so a
	 * bind that has not connected yet is still released. playTrack sets serviceBinding when it
	 * binds from an unbound state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * True when the refresh animation was asked for before the menu item existed;
	 * onCreateOptionsMenu then starts it. Kept across recreation in the saved state.
	 */
	private boolean startProgressOnReady;
	/**
	 * Whether the options menu keeps the refresh action; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
    private boolean blinkState = false;
	int accentColor = -1;

	/**
	 * Created on the thread that builds the activity, the main thread, so work that fetchTrackInfo
	 * and the asset-loader failure path post here runs where dialogs can be shown and removed.
	 */
	private final Handler handler = new Handler();

	/*
	 * BlinkHelper handles blinking the current time when the track is paused.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// Each tick flips blinkState, so successive ticks alternate hidden and shown;
				// stopBlink forces the label back to visible.
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private int rotation = -1;

	private TextView trackTitleView;

	private AudioService audioService;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * Chooses between the manager path (load, expand, save) and building the list directly from
	 * resource arrays; also decides whether onRestart and onStop talk to the manager.
	 */
	private boolean playlistExpandable;

	/**
	 * A request to start track 0 once playlist and service are both ready; onCreate clears it and
	 * the connection and refreshAdapter consume it.
	 */
	private boolean autoPlayPending;
	/*
	 * Set when the activity is going to restart because the configuration has changed.
	 */

	private boolean configChanging;

	/**
	 * URL of the last live item whose metadata came back empty; isNewTrackUrl compares against it
	 * so a repeat request for that URL skips the network and shows the title-only dialog at once.
	 * Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * The item whose info is being fetched for the progress dialog. It is parcelled into the saved
	 * state so a recreated screen can restart the fetch when the progress dialog is prepared
	 * again.
	 */
	AudioItem pendingItem;

	/*
	 * Track info fetcher task
	 */
	MetadataTask infoTask;
	private View trackInfoView;
	/**
	 * True while the info dialog is meant to be on screen; onSaveInstanceState reads the dialog's
	 * scroll offset only while it is set.
	 */
	boolean showingTrackInfo;
	/*
	 * Track info saved values for orientation change.
	 */
	String trackInfoTitle;
	/**
	 * Fields of the info dialog, filled by the fetch paths and read by onPrepareDialog; kept in
	 * the saved state so the dialog can be refilled after rotation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Context-menu switches; each one gates both adding its menu entry and acting on the selected
	 * entry.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean showShareAction = true;

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		Resources res = getResources();
		return res.getStringArray(com.pelvevan.vallen.senorita.R.array.activity_000_classes);
	}

    /* ======================================
       == Lifecycle Methods
       ====================================*/

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.pelvevan.vallen.senorita.R.string.Audio551267_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected void setContentView() {
        setContentView(com.pelvevan.vallen.senorita.R.layout.audio_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		/* ====================
		 == Set toolbar
		 == ==================*/
		setToolbarTitle(com.pelvevan.vallen.senorita.R.string.Audio551267_activity_title);

		// The controls are inflated into the stub's place; with NO_ID the inflated root keeps the
		// id from its own layout rather than taking one from the stub.
		ViewStub musicControls = (ViewStub) findViewById(com.pelvevan.vallen.senorita.R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(com.pelvevan.vallen.senorita.R.layout.music_controls);
			musicControls.setInflatedId(ViewStub.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.indicator_shuffle);
		if (shuffleButton != null) {
				shuffleButton.setOnClickListener(this);
		}

		final ImageButton repeatButton = (ImageButton) findViewById(com.pelvevan.vallen.senorita.R.id.indicator_repeat);
		if (repeatButton != null) {
				repeatButton.setOnClickListener(this);
		}

        /* ====================
         == Setup RecyclerView
		 == ==================*/
		recyclerView = (RecyclerView) findViewById(com.pelvevan.vallen.senorita.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a pending info fetch is being restored; it forces a zero maximum age
		// for the playlist load below.
		boolean showTrackInfo = false;
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Restores dialog, title and menu state written by onSaveInstanceState; the title is shown
		// again at once through setTrackTitle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showTrackInfo = true;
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
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Read on a fresh start only: a recreated screen must not start the track again.
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent; its broadcast will deliver the list. On a fresh start the expandable
		// flag is recomputed, on a restore the saved value stands.
		boolean managerWorking = Audio551267_PlaylistManager.isLoadingOrExpanding(this);
		if (!managerWorking) {
			playlistExpandable = Playlist.isExpandable(this, com.pelvevan.vallen.senorita.R.array.Audio551267_track_types, com.pelvevan.vallen.senorita.R.array.Audio551267_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Passed as the maximum age of the saved playlist: one day. 0 is
				// passed instead while restoring a track-info dialog.
				long maxAge = 0;
				if (!showingTrackInfo && !showTrackInfo) {
					maxAge = DateUtils.DAY_IN_MILLIS;
				}
				requestPlaylistLoad(maxAge);
			} else {
				// Non-expandable lists are built synchronously from the title, file, description
				// and type arrays, using the stored shuffle and repeat modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio551267/playlist_993712_245788_551267";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, com.pelvevan.vallen.senorita.R.array.Audio551267_track_files, com.pelvevan.vallen.senorita.R.array.Audio551267_track_titles, com.pelvevan.vallen.senorita.R.array.Audio551267_track_descriptions, com.pelvevan.vallen.senorita.R.array.Audio551267_track_types);
				tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracks.playlistMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.pelvevan.vallen.senorita.R.array.Audio551267_track_types, com.pelvevan.vallen.senorita.R.array.Audio551267_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner is shown again only for an expansion in progress, not for a plain load.
			if (Audio551267_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		/* ======================================
		 == Get the Ad View
		 == ====================================*/

		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.pelvevan.vallen.senorita.R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);

		// The display may be unavailable, so rotation then stays at -1.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColors to derive the tint from the toolbar theme instead of a given color.
		applyColors(-1);
	}

	/**
	 * With -1 the primary color is the foreground computed for the toolbar theme's background; any
	 * other value is used as is. The secondary color blends that background with the primary for
	 * inactive indicators. If the theme attribute resolves to 0, the primary keeps its previous
	 * value and the secondary equals it.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
			}
		} else {
			primaryColor = color;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.blend(ThemeUtils.getBackgroundColor(this, toolbarTheme), primaryColor);
		}

		ImageView view = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.play);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.pause);
		if (view != null) {
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		ImageView prevButton = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}


		textView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

	}

	/**
	 * A swatch of -1 leaves the controls background unchanged, but the colors are still reapplied
	 * from foregroundColor, which re-derives them from the theme when it is also -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(com.pelvevan.vallen.senorita.R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(foregroundColor);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The audio service bind is guarded by the two flags, while the cache service is bound on
	 * every start because onStop always unbinds it. Each receiver is registered only if its field
	 * is null, and onStop nulls them, so each start registers them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		/* ====================
		 == Connect to audio service
		 == ==================*/

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// The intent carries the START action and player type 0; bindService with
			// BIND_AUTO_CREATE creates the service if needed but does not deliver this action to
			// onStartCommand.
			Intent audioIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, android.content.Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			// Local broadcasts only, from the audio service: state, now-playing text, position,
			// track change and error.
			IntentFilter iFilter = new IntentFilter("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED");
			iFilter.addAction("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
			iFilter.addAction("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED");
			iFilter.addAction("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED");
			iFilter.addAction("com.pelvevan.vallen.senorita.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
			}

		}

		// Result broadcasts from SetRingtoneService, sent after setRingtoneOrSound starts it.
		if (setRingtoneReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET");
			iFilter.addAction("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, iFilter);
			}
		}

		// Replies from the playlist manager to the LOAD, EXPAND and SAVE requests this screen
		// sends.
		if (playlistManagerReceiver == null) {
			IntentFilter iFilter = new IntentFilter("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_LOADED");
			iFilter.addAction("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			iFilter.addAction("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_SAVED");
			iFilter.addAction("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			iFilter.addAction("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.ERROR");
			iFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, iFilter);
			}
		}

		// Until the connection callback runs, this uses whatever service reference is already
		// held; with none it resets the controls to the no-track state.
		updateServiceUi();
	}


	/**
	 * Only expandable lists resync here: an EXPANDED status triggers a new expansion, which also
	 * saves, and a SAVED status triggers a load of the saved file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		/*
		 * Only do this if the playlist can be expanded.
		 */

		if (playlistExpandable) {
			AdHelper.resume();
			PlaylistStatus status = Audio551267_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and current track on every pause, so refreshAdapter can return the
	 * list to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(com.pelvevan.vallen.senorita.R.id.contentAdLayout);
		AdHelper.load(this, contentAdLayout);
	}

	/**
	 * Order matters: the playlist is saved while this screen still owns it, then the cache task is
	 * cancelled before the cache service it reads is unbound, and the receivers go last so no
	 * broadcast reaches views being dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		/* ====================
		 === Save playlist if needed
		 === ==================*/
		if (playlistExpandable) {
			// A save is skipped while the manager is saving or expanding; an expansion started
			// with SAVE_AFTER_EXPANDING saves its own result.
			boolean saving = Audio551267_PlaylistManager.isSavingOrExpanding(this);
			if (!saving) {
				savePlaylist();
			}
		}

		/* ====================
		 == Stop refreshing Cache.
		 == ==================*/
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		/* ====================
		 === Disconnect from service
		 === ==================*/
		if (serviceBound || serviceBinding) {
			// Unbound once a bind was asked for, connected or not. Calling unbindService on a
			// connection never bound throws.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unconditional because onStart always binds this connection, so every stop has a matching
		// bind.
		unbindService(cacheConnection);
		cacheBound = false;

		/* ====================
		 === Unregister receivers
		 === ==================*/
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the title view makes the next updateServiceUi take the title from the service
		// again; clearing the seek bar ends the progress polling loop, which stops when the bar is
		// null.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The info task is cancelled so its listener cannot post dialogs to a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

    /* ======================================
	   == Android Methods, Save State
       ====================================*/
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is written only while the info dialog shows; otherwise the key is
	 * absent and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The manager receives a playlist carrying this screen's path, shuffle, repeat and id through
	 * its static slot; withTracks is not called here, and the track arrays travel as resource ids
	 * in the intent. The result comes back as PLAYLIST_EXPANDED, and the spinner stops on that or
	 * on ERROR_EXPANDING.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio551267_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio551267/playlist_993712_245788_551267";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio551267_PlaylistManager.setLoadedPlaylist(expander.build());

		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID", com.pelvevan.vallen.senorita.R.array.Audio551267_track_files);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID", com.pelvevan.vallen.senorita.R.array.Audio551267_track_titles);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.pelvevan.vallen.senorita.R.array.Audio551267_track_descriptions);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.pelvevan.vallen.senorita.R.array.Audio551267_track_types);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551267_playlist.json");
		// The manager saves the expanded list to the same JSON file that requestPlaylistLoad and
		// savePlaylist use.
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, scrolls to the
	 * saved row, then consumes any pending autoplay. The early return inside leaves
	 * autoPlayPending untouched when neither request is set.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
		if (baseAdapter == null) {
			baseAdapter = new PlaylistAdapter(this, this, this, playlist, com.pelvevan.vallen.senorita.R.layout.audio_list_row_audio551267);
			recyclerView.setAdapter(baseAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)baseAdapter;
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// listIndex is the first fully visible row saved by savePlaybackState; for example, if row
		// 7 was at the top at the last pause, the list scrolls to row 7.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int listIndex = pref.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null) {
			if (audioService != null) {
				boolean playingCurrentPlaylist;
				// autoPlayTrack is reset whether or not it actually played, so the extra is
				// honoured once only. Playback starts only if the service is stopped, or paused on
				// a different list.
				if (autoPlayTrack >= 0) {
					Playlist serviceList = audioService.getPlaylist();
					playingCurrentPlaylist = playlist.sameTracks(serviceList);
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoPlayPending) {
					Playlist serviceList = audioService.getPlaylist();
					playingCurrentPlaylist = playlist.sameTracks(serviceList);
					if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	/*When the user clicks on a playlist item, either start playing or skip to item*/
	@Override
	public final void onPlaylistItemClick(int index) {
		// A negative index from the adapter means no row position, so the click is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The playlist index is moved first even if the method returns early. The item is looked up
	 * through the adapter, so nothing plays before refreshAdapter has run. The whole list goes to
	 * the service with start position 0, then a PLAY intent with TRACK_INDEX is sent by
	 * startService, which keeps the service running after this screen unbinds.
	 */
	private void playTrack(int index) {

		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		/* ====================
       ==== See if we have enough information to start the track
       ==================*/
		RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
		final AudioItem item = baseAdapter != null ? ((PlaylistAdapter)baseAdapter).getItem(index) : null;
		if (item == null || audioService == null) {
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
		audioService.setStartPlaying(false);

		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", index);
		startService(intent);

		// Clearing the title view makes the next updateServiceUi show the service's now-playing
		// text for the new track.
		trackTitleView = null;

		// When not bound, the same play intent is used for the bind so the UI connects once the
		// service is up; when bound, the controls update at once.
		if (!serviceBound) {
			serviceBinding = true;
			bindService(intent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);
		} else {
			updateServiceUi();
		}
	}


	/**
	 * Applies the mode to the service, the local list and the icon, then stores the enum name with
	 * commit, which writes synchronously. Menu callers pass null to skip the toast; the repeat
	 * button passes the text to show.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local list is reshuffled when shuffle is switched on. The service's list is shuffled
	 * only when there is no local list or isSamePlaylist rejects it against the local one. The
	 * mode name is stored so getShuffleMode returns it later.
	 */
	private void setShuffleMode(Playlist.PlaylistMode mode, String message) {
		if (playlist != null) {
			playlist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.playlistMode = mode;
			if (mode == Playlist.PlaylistMode.SHUFFLE) {
				boolean shouldShuffle = playlist == null || !servicePlaylist.isSamePlaylist(playlist);
				if (shouldShuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences pref = getPrefs();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * valueOf either returns a constant or throws for an unknown stored name, so the fallback
	 * below runs only when no preferences object is obtained; it then takes the playlist's mode,
	 * else the service's, else OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			mode = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null)
				mode = audioService.getRepeatMode();
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode: the stored name, SEQUENTIAL by default, and the list or
	 * service mode only when no preferences object is obtained.
	 */
	private Playlist.PlaylistMode getShuffleMode() {
		Playlist.PlaylistMode mode = null;
		SharedPreferences pref = getPrefs();
		if (pref != null) {
			mode = Playlist.PlaylistMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			mode = Playlist.PlaylistMode.SEQUENTIAL;
			if (playlist != null) {
				mode = playlist.playlistMode;
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible or the list is empty,
	 * along with the playlist's state name and current index in the activity-private preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				if (playlist != null) {
					editor.putString("playerState", playlist.state.name());
					int currentTrack = playlist.getCurrentIndex();
					editor.putInt("currentTrack", currentTrack);
				}
				editor.commit();
			}
		}
	}

	/* ======================================
	   == Action bar, "on create options menu"
       ====================================*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.pelvevan.vallen.senorita.R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(com.pelvevan.vallen.senorita.R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(com.pelvevan.vallen.senorita.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.pelvevan.vallen.senorita.R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.pelvevan.vallen.senorita.R.id.refresh);
			if (startProgressOnReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.pelvevan.vallen.senorita.R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * opens; any repeat value outside the three cases leaves the "off" entry checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(com.pelvevan.vallen.senorita.R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {

				Playlist.PlaylistMode shuffleMode = getShuffleMode();
				MenuItem item = null;

				if (shuffleMode == Playlist.PlaylistMode.SEQUENTIAL) {
					item = shuffleMenu.findItem(com.pelvevan.vallen.senorita.R.id.shuffle_mode_off);
				} else {
					item = shuffleMenu.findItem(com.pelvevan.vallen.senorita.R.id.shuffle_mode_on);
				}

				if (item != null) {
					item.setChecked(true);
				}
			}

		}
		MenuItem repeatItem = menu.findItem(com.pelvevan.vallen.senorita.R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeat = getRepeatMode();
				int id = com.pelvevan.vallen.senorita.R.id.repeat_mode_off;
				switch (repeat) {
					case OFF:
						id = com.pelvevan.vallen.senorita.R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = com.pelvevan.vallen.senorita.R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = com.pelvevan.vallen.senorita.R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * result is false for the shuffle entries, for repeat entries with no playlist and for unknown
	 * ids, which passes those to the superclass; the rest are consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		switch (itemId) {
			case com.pelvevan.vallen.senorita.R.id.goto_current_track:
				Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// The scroll position is saved first so refreshAdapter returns to the same row once
			// the expanded list arrives.
			case com.pelvevan.vallen.senorita.R.id.refresh:
				savePlaybackState();
				startPlaylistExpand();
				eventName();
				getActivityTitleForAnalytics();
				break;

			case com.pelvevan.vallen.senorita.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				result = false;

				break;

			case com.pelvevan.vallen.senorita.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				result = false;
				break;

			case com.pelvevan.vallen.senorita.R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					result = false;
				}
				break;

			case com.pelvevan.vallen.senorita.R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					result = false;
				}
				break;

			case com.pelvevan.vallen.senorita.R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					result = false;
				}
				break;

			case com.pelvevan.vallen.senorita.R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// While the service has a track, the text is the now-playing string formatted into the
			// listening-to resource, with the item URL appended after a space when the item shows
			// its URL. Without a track it falls back to describeItem for the list's current item.
			// If the text is still empty, the app label is shared instead.
			case com.pelvevan.vallen.senorita.R.id.share:
				String titleString = "";
				String urlString = "";

				if (audioService != null && audioService.hasTrack()) {
					titleString = audioService.getNowPlayingText();
					if (titleString != null && titleString.length() > 0 && !titleString.equals(getString(com.pelvevan.vallen.senorita.R.string.no_track))) {
						titleString = getString(com.pelvevan.vallen.senorita.R.string.listening_to, titleString);
					} else {
						titleString = "";
					}

					AudioItem audioSource = audioService.getCurrentItem();
					if (audioSource != null && audioSource.showUrl()) {
						String url = audioSource.url;
						if (titleString.length() > 0) {
							titleString = titleString + " ";
						}
						titleString = titleString + url;
					}
				} else if (playlist != null) {
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						titleString = describeItem(playlist.getCurrentItem());
					}
				}

				if (titleString.length() == 0) {
					urlString = getString(com.pelvevan.vallen.senorita.R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
				} else {
					urlString = titleString;
				}

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, urlString);
				startActivity(sendIntent);
				break;

			default:
				result = false;
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Uses sameTracks on the two lists, not identity, so a reloaded copy with the same tracks
	 * still counts. It is false with no service or no playlist, and it gates the receiver, the
	 * controls and previous and next.
	 */
	private boolean isPlayingCurrentPlaylist() {

		boolean result = audioService != null
			&& playlist != null
			&& playlist.sameTracks(audioService.getPlaylist());

		return result;
	}

	/**
	 * Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
	 * share) and its item id carries the row position, which onContextItemSelected reads back as
	 * the track index. The ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, com.pelvevan.vallen.senorita.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.pelvevan.vallen.senorita.R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, com.pelvevan.vallen.senorita.R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, com.pelvevan.vallen.senorita.R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, com.pelvevan.vallen.senorita.R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, com.pelvevan.vallen.senorita.R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row index and the group id selects the action. Groups 11 to 19 cover
	 * download, playback and offline-cache actions on that row; an unknown group returns false and
	 * is passed to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = 0;

		index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {

			// When settings can already be written, the flow goes straight to the storage
			// permission; otherwise the user is first sent to the system write-settings screen,
			// and onActivityResult continues the flow.
			case 1: // Set ringtone
				if (!ringtoneEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestPermissionFor(1, index);
				} else {
					requestWriteSettings(1, index);
				}

				break;

			case 2: // Set notification sound
				if (!notificationEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestPermissionFor(2, index);
				} else {
					requestWriteSettings(2, index);
				}

				break;

			case 3: // Set alarm sound
				if (!alarmEnabled) {
					break;
				}
				if (canWriteSettings()) {
					requestPermissionFor(3, index);
				} else {
					requestWriteSettings(3, index);
				}

				break;

			// The shared text is describeItem's result for that row, or the app label when that
			// result is empty.
			case 4: {
				if (!shareEnabled) {
					break;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String title = describeItem(audioItem);

						String urlString;
						if (title.length() == 0) {
							urlString = getString(com.pelvevan.vallen.senorita.R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
						} else {
							urlString = title;
						}

						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, urlString);
					} else {
						Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

			// The item is parked in pendingItem and the progress dialog is shown; onPrepareDialog
			// for that dialog starts the actual fetch.
			case 6: // Track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLive();
						pendingItem = audioItem;
						//noinspection deprecation
						showDialog(3);
					}
				}
				break;

			// Builds a PendingIntent that sends PLAY for this row to AudioService when the
			// download finishes, plus a nested PendingIntent that reloads the playlist file so the
			// service can rebuild the list. Each gets its own NotificationIds.next() request code,
			// since a PendingIntent's identity includes its request code. The bound cache service
			// is called directly; otherwise a DOWNLOAD intent carries the same data.
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						PendingIntent pending = null;
						int requestCode = NotificationIds.next();
						String clickTitle = audioItem.title;
						Intent clickIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.PLAY", null, this, AudioService.class);
						clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", index);
						clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_ID", playlist.playlistId);
						}
						clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_MANAGER_PREFIX", Audio551267_PlaylistManager.getActionPrefix());
						if (clickTitle != null && !clickTitle.isEmpty()) {
							clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.TITLE", clickTitle);
						}
						Intent loadIntent = Audio551267_PlaylistManager.createLoadIntent(this, "Audio551267_playlist.json");
						clickIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
						pending = PendingIntent.getService(this, requestCode, clickIntent, 0);
						if (pending == null) {
							Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						} else {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.url, false, true, pending);
							} else {
								Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", true);
								intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT", pending);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// Live sources and items that are not downloadable are skipped; the cache service is
			// used directly when bound, else started with a DOWNLOAD intent with autoplay off.
			case 12: // Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url);
						} else {
							Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			// Needs the bound cache service; nothing happens when it is not connected.
			case 13: // Cancel download
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
				}
				break;

			case 14:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean playingList = playlist.sameTracks(audioService.getPlaylist());
					// Pause and stop only act when the service is on this list and the row is its
					// current track. Any other row must not control the current player.
					if (playingList && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setStartPlaying(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean playingList = playlist.sameTracks(audioService.getPlaylist());
					if (playingList && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setStartPlaying(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// For the current track on this list, playback seeks to 0 and the saved progress is
			// reset; for any other row only the saved progress is reset, and only when the cache
			// service is bound. Rows are redrawn only after a change.
			case 18: // replay

				boolean refreshUi = false;

				if (audioService != null && playlist != null) {
					boolean playingList = playlist.sameTracks(audioService.getPlaylist());
					if (playingList && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setStartPlaying(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String url = playlist.getUri(index);
							audioCacheService.setProgress(url, 0);
						}
						refreshUi = true;
					} else {
						if (audioCacheService != null) {
							String url = playlist.getUri(index);
							audioCacheService.setProgress(url, 0);
							refreshUi = true;
						}
					}

				}

				if (refreshUi) {
					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				}
				break;

			// The cached file is deleted directly when the cache service is bound, else through a
			// DELETE intent.
			case 19: // delete offline media
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCache(audioItem.url);
						} else {
							Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				result = false;
				break;
		}
		return result || super.onContextItemSelected(item);
	}

	/**
	 * The pending request is stored first because both the rationale dialog and the system prompt
	 * answer later. The request code 1, 2 or 3 is passed to requestPermissions so
	 * onRequestPermissionsResult can map it back to a ringtone type. When the permission is
	 * already granted, the sound is set at once and the pending state is cleared.
	 */
	private void requestPermissionFor(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Permission is not granted

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionRationale(getString(com.pelvevan.vallen.senorita.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					// The negative case falls through into default on purpose, so cancel and any
					// other button both clear the pending request.
					@SuppressWarnings("FallThrough")
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:

								ActivityCompat.requestPermissions(Audio551267.this, new String[]
									{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);

								// Need to wait for reply

								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:

								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this, new String[]
					{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

				// Need to wait for reply

			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case 1:
					setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	private void showPermissionRationale(String message, DialogInterface.OnClickListener okayListener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by whichButton; dismissing the
		// dialog without a button goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okayListener).setNegativeButton(android.R.string.cancel, okayListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Codes 1, 2 and 3 map to ringtone, notification and alarm types for the stored row; a denied
	 * or cancelled request does nothing. The pending state is cleared after every outcome,
	 * including codes handled by the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);

				}
			}
			break;
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

				}
			}
			break;

			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					setRingtoneOrSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);

				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * The positive button opens the system page for this package; the answer arrives in
	 * onActivityResult under PERMISSION_REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettings(int requestCode, int index) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = index;

		showPermissionRationale(getString(com.pelvevan.vallen.senorita.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE: {

						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.pelvevan.vallen.senorita"));
						startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
					}
					break;

					case DialogInterface.BUTTON_NEGATIVE:

					default:

						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so the result stays true
	 * there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Called by the live-metadata listener or directly with the empty result. The task fields are
	 * cleared at once, and the dialog swap is posted to the main-thread handler. A null result or
	 * the identical empty() instance gives a title-only dialog and records the URL in lastBadHtml;
	 * otherwise the station lines are built.
	 */
	private void fetchTrackInfo(final AudioItem item, TrackMetadata data) {
		final TrackMetadata metadata = data;
		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					//noinspection deprecation
					removeDialog(3);
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
						lastBadHtml = item.url;
					} else {
						String eol = System.getProperty("line.separator");
						// With a song title, the title reads e.g. "Radio One" + two line breaks +
						// "Song".
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sbuilder = new StringBuilder();
						// Five lines joined by the platform line separator: online state, current
						// and unique listeners, peak, maximum and bitrate, each formatted through
						// its string resource.
						sbuilder.append(getString(metadata.online != 0 ? com.pelvevan.vallen.senorita.R.string.metadata_status_online : com.pelvevan.vallen.senorita.R.string.metadata_status_offline));
						sbuilder.append(eol);
						sbuilder.append(getString(com.pelvevan.vallen.senorita.R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners));
						sbuilder.append(eol);
						sbuilder.append(getString(com.pelvevan.vallen.senorita.R.string.metadata_peak_listeners, metadata.peakListeners));
						sbuilder.append(eol);
						sbuilder.append(getString(com.pelvevan.vallen.senorita.R.string.metadata_max_listeners, metadata.maxListeners));
						sbuilder.append(eol);
						sbuilder.append(getString(com.pelvevan.vallen.senorita.R.string.metadata_bitrate, metadata.bitrate));
						trackInfoShoutcast = sbuilder.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					//noinspection deprecation
					showDialog(2);
					isNewTrackUrl(item.url);
				}
			});
		}
	}

	private boolean isNewTrackUrl(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * The info dialog inflates trackInfoView and keeps it in a field, because onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset; OK or cancel clears
	 * showingTrackInfo. The progress dialog's cancel stops the fetch and removes the dialog, so
	 * the next showDialog builds it fresh and onPrepareDialog starts a new fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2:
				final LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.pelvevan.vallen.senorita.R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(com.pelvevan.vallen.senorita.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(com.pelvevan.vallen.senorita.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							//noinspection deprecation
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For the info dialog the title always shows, with a fallback text; artist, album, year,
	 * station stats and description each hide their heading and divider along with the text when
	 * empty, so no empty section remains.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.title_text);
					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(com.pelvevan.vallen.senorita.R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.artist_heading);
					View artistBreak = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.artist_line);

					view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistBreak != null) {
							artistBreak.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistBreak != null) {
							artistBreak.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.album_heading);
					View albumBreak = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.album_line);

					view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumBreak != null) {
							albumBreak.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumBreak != null) {
							albumBreak.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.year_heading);
					View yearBreak = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.year_line);

					view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearBreak != null) {
							yearBreak.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearBreak != null) {
							yearBreak.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.shoutcast_heading);
					View shoutcastBreak = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.shoutcast_line);

					view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastBreak != null) {
							shoutcastBreak.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastBreak != null) {
							shoutcastBreak.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.description_heading);
					View descriptionBreak = trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.description_line);

					view = (TextView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionBreak != null) {
							descriptionBreak.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.pelvevan.vallen.senorita.R.id.scrollview);
							if (scroll != null) {
								// Posted so the scroll runs after layout has measured the new
								// description; scrolling before that has no content height to move
								// into.
								scroll.post(new Runnable() {
									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionBreak != null) {
							descriptionBreak.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Live sources get station metadata, unless the URL came back empty last time, in
			// which case the dialog is built from the title at once. Other sources get ID3 tags,
			// from bundled assets through AssetInfoLoader and otherwise through TrackInfoLoader.
			// With no pending item the progress dialog is just removed, posted so the removal runs
			// after this prepare call.
			case 3:
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.source.isLive()) {
						if (isNewTrackUrl(item.url)) {
							pendingItem = item;
							MetadataFetchTask.Listener reporter = new MetadataFetchTask.Listener() {
								@Override
								public final void onMetadataReceived(TrackMetadata result) {
									fetchTrackInfo(item, result);
								}
							};
							MetadataFetchTask fetchTask = new MetadataFetchTask(reporter);
							infoTask = fetchTask;
							fetchTask.execute(new String[]{item.url});
						} else {
							fetchTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;
						TrackInfoLoader.ILoadListener reporter = new TrackInfoLoader.ILoadListener() {
							@Override
							public final void onLoadFinished(TrackInfoLoader loader) {
								Id3Metadata result = loader.getId3Metadata();
								//noinspection deprecation
								removeDialog(3);
								// A null tag result still shows the dialog, with the row's title
								// and description and every tag section empty.
								if (result == null) {
									pendingItem = null;
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									//noinspection deprecation
									showDialog(2);
								} else {
									infoTask = null;
									pendingItem = null;
									trackInfoTitle = result.getTitle();
									trackInfoArtist = result.getArtist();
									trackInfoAlbum = result.getAlbum();
									trackInfoYear = result.getYear();
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									//noinspection deprecation
									showDialog(2);
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoLoader loader = new AssetInfoLoader(reporter);
							infoTask = loader;
							try {
								String trackFilename = item.url;
								// Assets inside a playlist folder are opened by their joined path;
								// for example, folder "music" and file "a.mp3" give "music/a.mp3".
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									trackFilename = folder + "/" + item.url;
								}
								// openFd throws for assets that are stored compressed, which leads
								// to the title-only fallback below.
								@SuppressWarnings("deprecation") AssetFileDescriptor fileDescriptor = getAssets().openFd(trackFilename);
								loader.execute(new AssetFileDescriptor[]{fileDescriptor});
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@SuppressWarnings("deprecation")
										@Override
										public final void run() {
											//noinspection deprecation
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											//noinspection deprecation
											showDialog(2);
										}
									});
								}
							}
						} else {
							TrackInfoLoader loader = new TrackInfoLoader(reporter);
							infoTask = loader;
							loader.execute(new String[]{item.url});
						}
					}
				} else {
					if (handler != null) {
						handler.post(new Runnable() {
							@SuppressWarnings("deprecation")
							@Override
							public final void run() {
								//noinspection deprecation
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * After the settings screen, a still-pending request continues to the storage-permission step
	 * if writing is now allowed; if not, the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_SETTINGS:

				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestPermissionFor(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With no TelephonyManager the device is assumed able to take calls; otherwise PHONE_TYPE_NONE
	 * marks a device without a phone radio.
	 */
	private boolean hasTelephony() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * Checks run in order: external storage mounted, a playlist exists, the index is valid, the
	 * source is not live, and a phone radio is present for ringtones. Each failure shows its own
	 * toast. On success SetRingtoneService gets the item, the playlist folder and the type, and
	 * reports back through SetRingtoneReceiver.
	 */
	@SuppressWarnings("deprecation")
	private void setRingtoneOrSound(int index, int type) {

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					if (audioItem.source.isLive()) {
						Toast.makeText(this, getString(com.pelvevan.vallen.senorita.R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(com.pelvevan.vallen.senorita.R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have labels; any other value throws
	 * IllegalArgumentException.
	 */
	private String typeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				return getString(com.pelvevan.vallen.senorita.R.string.alarm_sound);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.pelvevan.vallen.senorita.R.string.notification_sound);
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.pelvevan.vallen.senorita.R.string.ringtone);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}

	/**
	 * The title is followed by whichever of album, artist and year are non-empty, in parentheses
	 * and separated by commas; for example, title "T", album "A", no artist and year "Y" give "T
	 * (A, Y)". The URL is appended after a space when the item shows it, and a missing title falls
	 * back to the URL. The result is always formatted into the listening-to string, even when it
	 * is empty.
	 */
	private String describeItem(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String metaAlbum = item.album;
				String metaArtist = item.artist;
				String metaYear = item.year;
				boolean gotAlbum = (metaAlbum != null && metaAlbum.length() > 0);
				boolean gotArtist = (metaArtist != null && metaArtist.length() > 0);
				boolean gotYear = (metaYear != null && metaYear.length() > 0);
				if (gotAlbum || gotArtist || gotYear) {
					StringBuilder sbuilder = new StringBuilder();
					sbuilder.append(title);
					sbuilder.append(" (");
					if (gotAlbum) {
						sbuilder.append(metaAlbum);
						if (gotArtist) {
							sbuilder.append(", ");
							sbuilder.append(metaArtist);
						}
						if (gotYear) {
							sbuilder.append(", ");
							sbuilder.append(metaYear);
						}
					} else if (gotArtist) {
						sbuilder.append(metaArtist);
						if (gotYear) {
							sbuilder.append(", ");
							sbuilder.append(metaYear);
						}
					} else if (gotYear) {
						sbuilder.append(metaYear);
					}
					sbuilder.append(")");
					title = sbuilder.toString();
				}
				if (item.showUrl()) {
					String url = item.url;
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + url;
				}
				description = title;
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					description = item.url;
				}
			}
		}
		return getString(com.pelvevan.vallen.senorita.R.string.listening_to, description);
	}

	/* ======================================
	   == View.OnClickListener
	   == ====================================*/

	// When buttons clicked, talk to the service
	@Override
	public void onClick(View v) {

		if (v == null) {
			return;
		}

		int clickId = v.getId();
		if (clickId == com.pelvevan.vallen.senorita.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if (playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
				startService(intent);

				eventName();
				getActivityTitleForAnalytics();
			}
		} else if (clickId == com.pelvevan.vallen.senorita.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (clickId == com.pelvevan.vallen.senorita.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (clickId == com.pelvevan.vallen.senorita.R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (clickId == com.pelvevan.vallen.senorita.R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
					if (baseAdapter != null) {
						baseAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, com.pelvevan.vallen.senorita.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

		} else if (clickId == com.pelvevan.vallen.senorita.R.id.indicator_shuffle) {
			Playlist.PlaylistMode mode = getShuffleMode();
			if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(com.pelvevan.vallen.senorita.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(com.pelvevan.vallen.senorita.R.string.audio_shuffle_is_off));
			}
		} else if (clickId == com.pelvevan.vallen.senorita.R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.pelvevan.vallen.senorita.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.pelvevan.vallen.senorita.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.pelvevan.vallen.senorita.R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise it records the request
	 * so onCreateOptionsMenu can start the animation.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressOnReady = false;
		} else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Clears the deferred request too, so a menu built later does not start a finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressOnReady = false;
	}

	/**
	 * Polls the service once per second through the seek bar's message queue and reposts itself
	 * only while playing, so pausing ends the loop. The loop also stops when the service or the
	 * seek bar is null, which onStop causes. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(formatFromSeek(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
	};

	static String formatFromSeek(int seek) {
		return TimeFormatter.format(seek);
	}

	/**
	 * The seek bar is looked up again on every call because onStop clears it. When the service is
	 * not on this list, every control resets to the no-track state. Otherwise the bar's maximum
	 * becomes the duration, position and total time are shown, polling starts while playing and a
	 * seek listener is attached, replacing any earlier one.
	 */
	private void updateServiceUi() {
		seekBar = (SeekBar)findViewById(com.pelvevan.vallen.senorita.R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(com.pelvevan.vallen.senorita.R.string.no_track));
			stopBlink();
			RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
			if (baseAdapter != null) {
				baseAdapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);

		boolean hasTrack = audioService.hasTrack();
		if (!hasTrack) {
			seekBar.setProgress(0);
		} else {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);

			// The title is replaced from the service only when the view was cleared, there is no
			// status yet, or the status is the no-track text, so an error text set by the receiver
			// stays otherwise.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(com.pelvevan.vallen.senorita.R.string.no_track))) {
				String title = audioService.getNowPlayingText();
				setTrackTitle(title);
			}

			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(formatFromSeek(position));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			duration = audioService.getDuration();
			if (duration != -1) {
				setTotalTime(formatFromSeek(duration));
			} else {
				setTotalTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000L);
			}
		}
		android.widget.SeekBar.OnSeekBarChangeListener listener = new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek, and only when the service is on this list; programmatic
				// setProgress calls from polling come in with fromUser false and are ignored.
				if (fromUser) {
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(formatFromSeek(progress));
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		seekBar.setOnSeekBarChangeListener(listener);

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Asks the manager to read the saved JSON file, passing the maximum age; it answers with
	 * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.action.LOAD", null, this, Audio551267_PlaylistManager.class);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551267_playlist.json");
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The list travels to the manager through its static slot, set before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.action.SAVE", null, this, Audio551267_PlaylistManager.class);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551267_playlist.json");
		Audio551267_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Pause shows only when the service is playing this list; otherwise play shows. Exactly one of
	 * the two buttons is visible when both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.pelvevan.vallen.senorita.R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.pelvevan.vallen.senorita.R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shuffle on keeps the current drawable tinted with the primary color; any other mode sets the
	 * plain shuffle drawable with the secondary color.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode mode) {
		ImageButton button = (ImageButton)findViewById(com.pelvevan.vallen.senorita.R.id.indicator_shuffle);
		if (button == null) {
			return;
		}

		switch (mode) {
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case SEQUENTIAL:
			default:
				button.setImageDrawable(getResources().getDrawable(com.pelvevan.vallen.senorita.R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	/**
	 * Repeat-one uses its own drawable; both active modes tint with the primary color and off with
	 * the secondary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView image = (ImageView)findViewById(com.pelvevan.vallen.senorita.R.id.indicator_repeat);
		if (image == null) {
			return;
		}

		switch (mode) {
			case OFF:
				image.setImageDrawable(getResources().getDrawable(com.pelvevan.vallen.senorita.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				image.setImageDrawable(getResources().getDrawable(com.pelvevan.vallen.senorita.R.drawable.ic_repeat_one_black_24dp));
				image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				image.setImageDrawable(getResources().getDrawable(com.pelvevan.vallen.senorita.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
				image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				image.setImageDrawable(getResources().getDrawable(com.pelvevan.vallen.senorita.R.drawable.ic_repeat_black_24dp));
				image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
		}
	}

	private Toast toast = null;

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * statusText is recorded even when the view is missing, since onSaveInstanceState,
	 * updateServiceUi and the receiver compare against it.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.pelvevan.vallen.senorita.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The label is forced visible because the blink may have stopped on its hidden phase.
	 */
	private void stopBlink() {
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Brings the loaded playlist in line with the one the service is playing.
	private void updatePlaylistFromService(Playlist loaded) {
		// The service list is left alone when it differs from both lists in tracks. When it has
		// the loaded tracks but is not matched to the screen's list, the current index is carried
		// over: the service list's own index if it points at the service's current item, else the
		// item's position in the loaded list, found by item and then by URL. For example, if the
		// service reports index 3 but its current item sits at 5 in the loaded list, index 5 is
		// set. The playback state is copied and the loaded list handed to the service.
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.sameTracks(loaded)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = loaded.indexOf(current);
							if (index == -1) {
								index = loaded.indexOfUrl(current.url);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				loaded.state = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/* ======================================
	 == Receivers
	 == ====================================*/

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcasts are ignored unless the service is on this list, so another screen's playback
	 * never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			AudioService.State state;

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.STATE");
				intent.getIntExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);

				// valueOf throws for a missing or unknown state name. Each state sets buttons,
				// seek bar and blink, and the rows are redrawn after any state change.
				state = AudioService.State.valueOf(stateName);
				switch (state) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.pelvevan.vallen.senorita.R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// A stopped track blanks a real title but leaves the no-track text in
						// place.
						if (statusText != null && !statusText.equals(getString(com.pelvevan.vallen.senorita.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Playing:
						updateServiceUi();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null) {
							blinkHelper.start();
						}
						break;

					default:
						break;
				}
				RecyclerView.Adapter baseAdapter = recyclerView.getAdapter();
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
				return;
			}

			// Ignored while the seek bar is null, that is, after onStop and before the first
			// updateServiceUi.
			if ("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatFromSeek(position));
				}
				return;
			}

			if ("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

				String text = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; while the service is stopped, a real
				// title already on screen is replaced by a blank instead of the new text.
				if (text == null || text.length() == 0) {
					text = getString(com.pelvevan.vallen.senorita.R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(com.pelvevan.vallen.senorita.R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.pelvevan.vallen.senorita.broadcast.ERROR".equals(action)) {
				String text = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Loaded and expanded lists are handled alike: whether the service was on the old list, or had
	 * none, is captured before the list is replaced, then the manager's list is adopted with the
	 * stored modes, reconciled with the service, shown and passed back to the service when it was
	 * playing the old one. A failed load starts an expansion, and only an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceIsPlayingTheList = false;
				if (audioService != null) {
					Playlist anyList = audioService.getPlaylist();
					if (anyList != null) {
						serviceIsPlayingTheList = anyList.sameTracks(playlist);
					} else {
						serviceIsPlayingTheList = true;
					}
				}

				Playlist.RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio551267_PlaylistManager.getLoadedPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					updatePlaylistFromService(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saved again so the file matches the modes and current index just applied.
					savePlaylist();

					// This can be true only when audioService was non-null above, so the call
					// cannot reach a null service.
					if (serviceIsPlayingTheList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateServiceUi();

					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkHelper != null) {
								blinkHelper.start();
							}
						}
					}
				}
			} else if ("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					startPlaylistExpand();

			} else if ("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingTheList = false;
				if (audioService != null) {
					Playlist anyList = audioService.getPlaylist();
					if (anyList != null) {
						serviceIsPlayingTheList = anyList.sameTracks(playlist);
					} else {
						serviceIsPlayingTheList = true;
					}
				}

				Playlist.RepeatMode repeatMode;
				repeatMode = getRepeatMode();
				Playlist.PlaylistMode shuffleMode = getShuffleMode();

				Playlist savedList = Audio551267_PlaylistManager.getLoadedPlaylist();
				if (savedList != null) {
					playlist = savedList;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = shuffleMode;

					updatePlaylistFromService(playlist);

					refreshAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (serviceIsPlayingTheList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Stopped whether or not a list arrived, ending the spinner started by
				// startPlaylistExpand.
				stopRefreshAnimation();
			} else if ("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.pelvevan.vallen.senorita.Audio551267.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
	        }
	    }
	}

	/*
	Cache observer.
	 */

	private CacheRefreshTask cacheRefreshTask;

	/**
	 * Reconciles each row's cache entry with the files on disk and with what the service is
	 * playing, off the main thread, returning a Boolean that says whether anything changed.
	 * onPostExecute redraws the rows only for a change and only if the task was not cancelled;
	 * onStop cancels it before unbinding the cache service.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Audio551267 activity;

		@Override
        protected final void onPostExecute(Object result) {
			boolean resultChanged = (Boolean)result;
			if (isCancelled()) {
				return;
			}
			if (resultChanged && activity.recyclerView != null) {
				RecyclerView.Adapter baseAdapter = activity.recyclerView.getAdapter();
				if (baseAdapter != null) {
					baseAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
        protected final Object doInBackground(Object[] params) {
			boolean changedValue = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean offlineEnabled = CachePreferences.isOfflineEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				CacheItem cacheItem;
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.sameTracks(activity.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in so no row
					// counts as the current one.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String url = item.url;
						boolean currentItemIsThis = item.isSameTrack(currentItem);
						if (activity.audioCacheService.hasEntry(url)) {
							cacheItem = activity.audioCacheService.getCacheItem(url);
							// A flagged entry whose file is gone, or that cannot be checked
							// because offline use is off, is unflagged. A DOWNLOADED entry is
							// flagged when its file exists and reset to NONE otherwise, and either
							// way counts as a change.
							if (cacheItem.flagged) {
								boolean cachedFileExists = false;
								if (offlineEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									cachedFileExists = file.exists();
								}
								if (!cachedFileExists) {
									activity.audioCacheService.setFlagged(url, false);
									changedValue = true;
								}
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean cachedFileExists = false;
								if (offlineEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									cachedFileExists = file.exists();
								}
								if (cachedFileExists) {
									activity.audioCacheService.setFlagged(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changedValue = true;
							}
							// The status snapshot taken before the updates above decides this
							// step. With auto-download on, a QUEUED downloadable non-live item
							// starts downloading; otherwise a PLAYING or STREAMING entry for any
							// row other than the service's current item is reset to STOPPED, so a
							// row 4 still marked PLAYING while the service plays row 2 becomes
							// STOPPED.
							CacheItem.Status state = cacheItem.status;
							if (!autoDownload || state != CacheItem.Status.QUEUED) {
								if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!isCurrentPlaylist || !currentItemIsThis) {
										state = CacheItem.Status.STOPPED;
										activity.audioCacheService.setStatus(url, state);
										changedValue = true;
									}
								}
							} else {
								if (item.isDownloadable() && !item.source.isLive()) {
									activity.audioCacheService.download(item.url);
								}
							}
						}
						// The current item is marked STREAMING, PLAYING or PAUSED from the live
						// service state, whether or not it had a cache entry.
						if (isCurrentPlaylist && currentItemIsThis) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(url, CacheItem.Status.STREAMING);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.PLAYING);
								}
								changedValue = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(url, CacheItem.Status.PAUSED);
								changedValue = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; a flagged entry whose file still
					// exists is left as it is.
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String url = item.url;
						if (activity.audioCacheService.hasEntry(url)) {
							cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.flagged) {
								boolean cachedFileExists = false;
								if (offlineEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									cachedFileExists = file.exists();
								}
								if (cachedFileExists) {
									continue;
								}
								activity.audioCacheService.setFlagged(url, false);
								changedValue = true;
							} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
								boolean cachedFileExists = false;
								if (offlineEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(cacheItem.fileName));
									cachedFileExists = file.exists();
								}
								if (cachedFileExists) {
									activity.audioCacheService.setFlagged(url, true);
								} else {
									activity.audioCacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changedValue = true;
							}
						}
					}
				}
			}

			// Boxed because the raw AsyncTask returns Object; onPostExecute casts it back to
			// Boolean.
			return new Boolean(changedValue);
		}

		@Override
        protected final void onCancelled() {
		}
	}
}
