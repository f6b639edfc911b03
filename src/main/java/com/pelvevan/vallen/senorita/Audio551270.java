/*
 * Shows a playlist with player controls, drives a bound playback service and a bound cache
 * service, and reflects their state back into the screen. onCreate either builds the playlist at
 * once from resource arrays or asks Audio551270_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then swaps in the result, hands it to the service and rebinds the
 * adapter. onStart binds both services and registers three local receivers, and onStop undoes each
 * of these, so the two must stay paired. Buttons and context-menu actions send intents to the
 * service, while AudioServiceReceiver and a one-second progress runnable update the seek bar, time
 * labels and title. Track info runs through a progress dialog, a background fetch and a result
 * dialog, and setting a ringtone runs through write-settings and storage permission steps that
 * keep the chosen action and row in pendingAction and pendingTrackIndex.
 */
package com.pelvevan.vallen.senorita;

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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio551270 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Context-menu group ids for the three sound actions. They also serve as permission request
	 * codes in requestStoragePermissionAndSet, so onRequestPermissionsResult can map a result
	 * straight back to the action.
	 */
	private static final int SET_RINGTONE_ACTION = 1;
	private static final int SET_NOTIFICATION_ACTION = 2;
	private static final int SET_ALARM_ACTION = 3;

	/**
	 * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them to build and
	 * fill the progress dialog and the result dialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone action.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * True while the track-info dialog is up. It is saved with the instance state, onPrepareDialog
	 * fills the views only when it is set, and the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Text for the rows of the track-info dialog. onPrepareDialog hides any row whose text is null
	 * or empty, and all of these are saved and restored so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live scroll
	 * view, and onPrepareDialog reapplies it with a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO) so
	 * onPrepareDialog knows what to fetch, parcelled into the saved state, and cleared when a
	 * result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running info-fetch task, if any. The progress dialog's cancel handler and onDestroy
	 * cancel it, and the result paths set it back to null.
	 */
	MetadataTask pendingTrackInfoTask;
	/**
	 * Url of the last live item whose fetch came back null or empty. onPrepareDialog skips a new
	 * fetch for that same url and shows empty info at once. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * The list shown in the RecyclerView and handed to the service. onServiceConnected may replace
	 * it with the service's own instance, and the playlist receiver replaces it with the manager's
	 * result.
	 */
	private Playlist playlist;
	/**
	 * True when the tracks must be loaded or expanded by the playlist manager rather than built
	 * from the resource arrays. It decides the onCreate branch and whether onRestart and onStop
	 * talk to the manager.
	 */
	private boolean playlistExpandable;
	
	/**
	 * A new task is started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheObserver cacheObserver;
	
	/**
	 * When true, track 0 is played once the service connects or setupAdapter runs with a bound
	 * service. Each of those paths clears it after acting on it.
	 */
	private boolean playFirstOnConnect;
	/**
	 * Set when the activity is retained for a configuration change and reset in onPause.
	 */
	private boolean configChanging;
	
	/**
	 * The refresh menu item whose action view is expanded as a progress indicator. It is null
	 * before the menu exists or when the menu drops the refresh entry.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a request to start the refresh animation made before refreshItem existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh entry; it follows playlistExpandable and is saved
	 * with the instance state.
	 */
	private boolean needRefreshAction;
	
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
	 * a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context-menu entries and the toolbar share item; onContextItemSelected
	 * checks the same flags again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareMenuItem = true;

	// Audio player controls
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	/**
	 * Next visibility the blinker applies to the current-time label. Each tick shows or hides the
	 * label and then flips this flag, which makes the paused time blink.
	 */
	private boolean timeCurrentVisible = false;
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		public void run() {
			if (timeCurrentView != null) {
				if (timeCurrentVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				timeCurrentVisible = !timeCurrentVisible;
			}
		}
	});
	/**
	 * Created on the thread that builds the activity, so runnables posted from task callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service position while a track plays. It reposts itself after 1000 ms only while
	 * isPlaying() is true, so it stops on its own after a pause or stop. A position of -1 means no
	 * position, and the label then shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setTimeCurrent("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * One Toast is reused so rapid shuffle or repeat toggles replace the text instead of queueing
	 * messages.
	 */
	private Toast toast = null;
	private String statusText;
	
	private int primaryColor = 0xDFFFFFFF;		// 87% white
	private int secondaryColor = 0xDFFFFFFF;	// 87% white
	/**
	 * Background colour from the toolbar swatch, applied to the music controls bar.
	 */
	private int swatchColor;
	
	/**
	 * The stored preference wins, and OFF is the default name when nothing is stored. valueOf
	 * returns a constant or throws on an unknown stored name, so the playlist and service
	 * fallbacks only run when getAudioPreferences returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup order as getRepeatMode: stored PLAYLIST_MODE first with SEQUENTIAL as default,
	 * then the playlist, the service, and finally SEQUENTIAL.
	 */
	private Playlist.PlaylistMode getPlaylistMode() {
		Playlist.PlaylistMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null)
			playlistMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
		if (playlistMode == null) {
			if (playlist != null)
				playlistMode = playlist.playlistMode;
			else if (audioService != null)
				playlistMode = audioService.getPlaylistMode();
			else
				playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
		}
		return playlistMode;
	}
	
	/**
	 * Return true if the current parent activity is available, false otherwise.
	 * @return true if parent is ok, false if not
	 */
	@Override
	protected boolean isParentReachable() {
		// The checker is a static shared by every instance of this activity; "material" is passed
		// to it unchanged.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio551270_activity_title);
	}
	
	private static String getEventKey() {
		// Lower-casing the literal gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Action and playlist row waiting for a permission or settings step; -1 means nothing is
	 * pending. Every exit path of the permission flow, granted, refused or cancelled, resets both
	 * to -1.
	 */
	private int pendingAction = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * Set from the binder in onServiceConnected. onStop does not clear it, only onDestroy, so
	 * between onStop and the next connection it still refers to the earlier service.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	/**
	 * On connection the service is read from the binder and the player UI is refreshed first, so
	 * later steps see an up-to-date screen.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			serviceBound = true;
			
			updatePlayerUi();
			
			// A paused service that is playing this list makes the time label blink at once,
			// matching what AudioServiceReceiver does on a Paused broadcast.
			if (audioService != null && isPlayingCurrentPlaylist() &&
				audioService.getState() == AudioService.State.Paused) {
				// Start blinking the time display
				if (blinker != null) blinker.start();
			}
			
			// Three cases: a service with no list gets ours without starting playback; a service
			// holding the same tracks is adopted, so activity and service share one Playlist
			// object with one current index and one set of modes; a service busy with other tracks
			// is left alone.
			if (playlist != null && audioService != null) {
				Playlist currentList = audioService.getPlaylist();
				if (currentList == null || currentList.size() == 0) {
					// Set up the newly bound service to play the current list
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
				}
				else {
					if (playlist.sameTracks(currentList)) {
						// Service is already playing the current list
						playlist = currentList;
						audioService.startPosition = 0;
						audioService.setStartPlaying(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentList);	// Update so that it reflects the same list
						}
					}
				}
				// A track requested through the intent wins over playFirstOnConnect. Both are
				// reset after use so a later reconnect does not start playback again.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					playFirstOnConnect = false;
				}
				else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}

			// Icons are redrawn after connecting because the mode getters can fall back to the now
			// bound service.
			updateShuffleIcon(getPlaylistMode());
			updateRepeatIcon(getRepeatMode());
		}
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	
	/**
	 * The cache service is switched to the shared cache file, the old per-activity cache file is
	 * merged into it, and only then is the sync task started. The task gets a direct reference to
	 * this activity to reach the playlist and both services.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			
			audioCacheService.changeCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio551270_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio551270.this;
			cacheSyncTask.execute();
		}
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Static, so every instance of this activity shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	
	private static boolean useDefaults = true;
		
	/**
	 * -1 means not looked up yet; onCreate fetches it once.
	 */
	private int accentColor = -1;
	/**
	 * Display rotation at creation time; -1 until onCreate reads it.
	 */
	private int initialRotation = -1;
	
	/**
	 * Return the names of the parent activity classes as an array of strings.
	 * @return the names of the parent activity classes
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Row to play automatically, or -1 for none. onCreate sets it from the "AutoPlayTrack" extra
	 * on a fresh start, and onServiceConnected or setupAdapter consumes it.
	 */
	private int autoPlayTrackIndex = -1;
	
	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio551270_activity_title);
		
		// The controls bar is inflated from a stub. NO_ID keeps the inflated root's own id, which
		// onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		// Set up control button listeners.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// recyclerView is used without a null check here and in several later methods, so the
		// layout must contain R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent colour is looked up once and passed to the share fallbacks.
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);
		boolean showTrackInfo = false;
		
		// A saved bundle means recreation. A non-null pendingItem means the progress dialog was
		// up, so the playlist load below uses a max age of 0 instead of one day.
		if (b != null) {
			showingTrackInfo = b.getBoolean("ShowingTrackInfo");
			lastBadHtml = b.getString("LastBad7Html");
			pendingItem = b.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showTrackInfo = true;
			trackInfoTitle = b.getString("TrackInfoTitle");
			trackInfoAlbum = b.getString("TrackInfoAlbum");
			trackInfoArtist = b.getString("TrackInfoArtist");
			trackInfoYear = b.getString("TrackInfoYear");
			trackInfoShoutcast = b.getString("TrackInfoShoutcast");
			trackInfoDescription = b.getString("TrackInfoDescription");
			trackInfoScrollY = b.getInt("TrackInfoScrollY", 0);
			statusText = b.getString("StatusText");
			// Restores the last title shown, including error or no_track text.
			if (statusText != null) setTrackTitle(statusText);
			
			// Menu and refresh state come back from the bundle so the refresh indicator resumes
			// when the menu is created again.
			startProgressWhenReady = b.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = b.getBoolean("NeedRefreshAction");
			playlistExpandable = b.getBoolean("PlaylistIsExpandable");
		}

		// Read on a fresh start only: a recreated screen must not start the track again.
		Intent intent = getIntent();
		if (intent != null && b == null) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			// Is the activity being created from a notification?
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		
		// Cleared on every creation, so playFirstOnConnect can only be set later.
		playFirstOnConnect = false;
		
		// When the manager is idle, this screen decides how to get its list. An expandable list is
		// requested asynchronously with a max age of DateUtils.DAY_IN_MILLIS (86,400,000 ms), and
		// the answer arrives at PlaylistManagerReceiver.
		if (!Audio551270_PlaylistManager.isBusy(this)) {
			// PlaylistManager not busy: First, get the playlist
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551270_track_types, R.array.Audio551270_track_files);
			if (playlistExpandable) {	// If the playlist can be expanded
				needRefreshAction = true;
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || showTrackInfo)	// No age limit while track info is being restored
					maxAge = 0L;
				loadPlaylist(maxAge);
			}
			else {	// The playlist is built from the resource arrays
				// A fixed list is built synchronously from four parallel resource arrays, with
				// modes taken from preferences and the class name as playlistId, so the adapter
				// can be set up at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio551270/playlist_993712_245788_551270";
				Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio551270_track_files, R.array.Audio551270_track_titles,
						   R.array.Audio551270_track_descriptions, R.array.Audio551270_track_types);
				tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
				tracks.playlistMode = getPlaylistMode();
				tracks.repeatMode = getRepeatMode();
				tracks.playlistId = getClass().getName();
				playlist = tracks.build();
				setupAdapter();
			}
		}
		else {
			// The manager is busy and will broadcast its result later. On a fresh start the
			// expandable flags are computed here; on recreation the bundle values already set
			// them.
			if (b == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio551270_track_types, R.array.Audio551270_track_files);
				needRefreshAction = playlistExpandable;
			}
			// startRefreshAnimation defers to onCreateOptionsMenu when the menu does not exist
			// yet.
			if (Audio551270_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			initialRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarTheme to derive the colours from the toolbar theme.
		applyToolbarTheme(-1);
	}
	
	/**
	 * -1 derives the primary colour as the foreground for the toolbar theme's background; any
	 * other value is used as given. Opaque white 0xFFFFFFFF is also the int -1 and takes the theme
	 * branch. The secondary colour blends the toolbar background with the primary colour, and only
	 * the shuffle and repeat indicators use it, for their off state.
	 */
	private void applyToolbarTheme(int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarStyleId));
			}
		}
		else {
			primaryColor = toolbarColor;
		}
		
		// Without a toolbar theme the secondary colour stays equal to the primary colour.
		secondaryColor = primaryColor;
        int toolbarStyleId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleId != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.getBackgroundColor(this, toolbarStyleId), primaryColor);
		}

		ImageView image;
		TextView text;
		image = (ImageView)findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
		image = (ImageView)findViewById(R.id.prev);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.next);
		if (image != null) {
			image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_shuffle);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView)findViewById(R.id.indicator_repeat);
		if (image != null) {
			image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int alternateColor) {
		if (backgroundColor != -1) {
			swatchColor = backgroundColor;
	        LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
	        if (view != null)
	        	view.setBackgroundColor(swatchColor);
		}
		applyToolbarTheme(alternateColor);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		// The player service is bound with the START action and player type 0. The flags stop a
		// second bind while one is already pending or connected.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			// Start/Bind playerConnection
			Intent bindIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.START",
										   null, this, AudioService.class);
			bindIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start and unbound on every stop without a flag
		// check, so these two calls must stay paired.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		
		// Create new audioServiceReceiver
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Create new ringtoneReceiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		// Create new playlistReceiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Runs before any new connection arrives, with whatever audioService reference is held;
		// onServiceConnected refreshes the UI again.
		updatePlayerUi();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.resume();
			// Get playlist status
			PlaylistStatus s = Audio551270_PlaylistManager.getStatus(this);
			if (s == PlaylistStatus.EXPANDED) {
				expandPlaylist();	// Asynchronously ask the playlist manager to expand the playlist.
			}
			else if (s == PlaylistStatus.SAVED) {
				long maxAge = DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePlaylistPosition();
		configChanging = false;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Releases everything onStart set up, in reverse: the cache sync task, both service bindings
	 * and all three receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist if it's expandable and we aren't saving it elsewhere.
		if (playlistExpandable && !Audio551270_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		// Stop cacheSyncTask
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbind playerConnection
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Matches the unconditional bindService in onStart.
		unbindService(cacheConnection);
		cacheBound = false;
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Prevent memory leaks
		trackTitleView = null;
		seekBar = null;
		
		// Stop refresh animation
		stopRefreshAnimation();
	}
	
	@Override
	protected void onDestroy() {
		if (pendingTrackInfoTask != null) {
			pendingTrackInfoTask.cancel(true);
			pendingTrackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being recreated for a configuration change; onPause resets
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);

    	if (pendingItem != null) {
    		b.putParcelable("GettingTrackInfo", pendingItem);
    	}
		b.putString("LastBad7Html", lastBadHtml);
		b.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				b.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		b.putString("TrackInfoTitle", trackInfoTitle);
		b.putString("TrackInfoAlbum", trackInfoAlbum);
		b.putString("TrackInfoArtist", trackInfoArtist);
		b.putString("TrackInfoYear", trackInfoYear);
		b.putString("TrackInfoShoutcast", trackInfoShoutcast);
		b.putString("TrackInfoDescription", trackInfoDescription);
		
		b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		b.putBoolean("NeedRefreshAction", needRefreshAction);
		b.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		b.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);

	}
	
	/**
	 * The manager is seeded through its static setter with a list that has path, modes and id but
	 * no tracks. The intent passes the four resource array ids and the file name, and asks the
	 * manager to save after expanding. The result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, and both stop the refresh animation that starts here.
	 */
	private void expandPlaylist() {
		// Ask the playlist manager to expand the playlist and save it afterwards.
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio551270_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio551270/playlist_993712_245788_551270";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio551270_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551270_track_files);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551270_track_titles);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551270_track_descriptions);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551270_track_types);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551270_playlist.json");
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}
	
	/**
	 * The adapter is created once and later just given the new list. The saved scroll row is
	 * restored, and a pending auto-play is started only if the service is stopped, or paused on a
	 * different list, so a list the service already holds paused is not restarted.
	 */
	private void setupAdapter() {
		if (recyclerView == null)
			return;
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551270));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Get the previous scroll position
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				// Play the requested track unless the service is already busy with this list.
				boolean serviceIsPlayingTheList = playlist.sameTracks(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingTheList)) {
					playTrack(autoPlayTrackIndex);
				}
				// The requested index is consumed even when the service state blocks playback.
				autoPlayTrackIndex = -1;
			}
			else if (playFirstOnConnect) {
				boolean serviceIsPlayingTheList = playlist.sameTracks(audioService.getPlaylist());
				if (audioService.isStopped() ||
					(audioService.isPaused() && !serviceIsPlayingTheList)) {
					playTrack(0);
				}
			}
			else {
				// With nothing to auto-play, playFirstOnConnect is already false and is left as it
				// is.
				return;
			}
			playFirstOnConnect = false;
		}
	}

	// PlaylistAdapter.ItemClickListener
	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	// View.OnClickListener: the player buttons and the shuffle/repeat indicators
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		switch (v.getId()) {
		// Play sends our list and its current index to the service. Without a list the index is 0.
		case R.id.play:
			// Play hands our list to the service and starts at its current track (0 without one).
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			break;
		case R.id.prev:
		case R.id.next:
			// While the service plays this list it moves itself; otherwise only our cursor moves
			// and the rows are redrawn.
			boolean next = v.getId() == R.id.next;
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(next ? audioService.getNextAction() : audioService.getPrevAction(),
						null, this, audioService.getClass()));
			}
			else if (playlist != null) {
				if (next)
					playlist.advance(Playlist.AdvanceType.MANUAL);
				else
					playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		// Shuffle flips between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
		case R.id.indicator_shuffle:
			if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
				setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			break;
		// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
		case R.id.indicator_repeat:
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			}
			break;
		}
	}

	/**
	 * The list's current index is set first so the adapter and service see the new row. Nothing is
	 * sent when the adapter has no item at that position or the service reference is null. If the
	 * service is not bound, the same play intent is used to bind, and onServiceConnected updates
	 * the UI. Otherwise the UI is updated at once.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		else {
			item = null;
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setStartPlaying(false);
			Intent intent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", position);
			startService(intent);
			// Cleared so setTrackTitle looks the view up again.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}
	
	/**
	 * Repeat and playlist modes live in this named preferences file, apart from
	 * getPreferences(MODE_PRIVATE), which holds the scroll row and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.pelvevan.vallen.senorita.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The mode is applied to the service, our list and the icon, then stored with a synchronous
	 * commit. The menu passes a null message, so only the indicator button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * SHUFFLE reshuffles our list, and the service's list too unless it is the same playlist.
	 * SEQUENTIAL only changes the mode field on each list; no reordering happens here.
	 */
	private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String message) {
		if (playlist != null) {
			playlist.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		// After onServiceConnected adopts the service's instance, serviceList is the same object
		// as playlist, so isSamePlaylist stops it from being shuffled twice.
		if (serviceList != null) {
			serviceList.playlistMode = playlistMode;
			if (playlistMode == Playlist.PlaylistMode.SHUFFLE &&
				(playlist != null ? !serviceList.isSamePlaylist(playlist) : true))
				// Don't shuffle the service's list again if it matches the one just shuffled.
				serviceList.shuffle();
		}
		updateShuffleIcon(playlistMode);
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Stores the first fully visible row, or 0 when there is none, for example an empty list. It
	 * also stores the list's state name and current index when a list exists.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is forced into the toolbar, or removed when the share menu item is off. The
	 * refresh item is kept only for expandable lists, and a deferred animation request is replayed
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareMenuItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Get refreshItem
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries always follow the
	 * stored modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu;
		
		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				subItem = subMenu.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
							R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			subMenu = item.getSubMenu();
			if (subMenu != null) {
				MenuItem subItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				}
				subItem = subMenu.findItem(itemId);
				if (subItem != null)
					subItem.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Refresh saves the scroll row before expanding. Shuffle choices do not set consumed and also
	 * reach the base class; repeat choices count as consumed only when a list exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		switch (item.getItemId()) {
		case R.id.refresh:
		{
			savePlaylistPosition();
			consumed = true;
			expandPlaylist();
			getEventKey();
			getActivityTitleForAnalytics();
		}
		break;
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track,
						   Toast.LENGTH_LONG).show();
			consumed = true;
		}
		break;
		case R.id.shuffle_mode_off:
		{
			setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
		}
		break;
		case R.id.shuffle_mode_on:
		{
			setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
		}
		break;
		case R.id.repeat_mode_off:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				consumed = true;
			}
		}
		break;
		case R.id.repeat_mode_single:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				consumed = true;
			}
		}
		break;
		case R.id.repeat_mode_all:
		{
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				consumed = true;
			}
		}
		break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			consumed = true;
			break;
		// Share text comes from the service's now-playing text unless it equals no_track, with the
		// item url appended when showUrl() allows. Without a service track, the list's current
		// item is described by getNowPlayingText. An empty result falls back to the app label. For
		// example, a now-playing text of "Song" with showUrl() false shares listening_to formatted
		// with "Song".
		case R.id.share:
		{
			consumed = true;
			String shareThis = "";
			String trackTitle;
			// Get track title if a track is currently playing (or was playing).
			if (audioService != null && audioService.hasTrack()) {
				trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null &&
					trackTitle.length() > 0 &&
					!trackTitle.equals(getString(R.string.no_track))) {
					shareThis = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.showUrl()) {
					if (shareThis.length() > 0)
						shareThis += " ";
					shareThis += audioItem.url;
				}
			}
			else if (playlist != null) {
				if (playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					shareThis = getNowPlayingText(audioItem);
				}
			}
			if (shareThis.length() == 0) {
				// Use the name of the app.
				shareThis = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareThis);
			startActivity(intent);
		}
		break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}
	
	// Return true if the audio service is running and is playing the current playlist.
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.sameTracks(audioService.getPlaylist()));
	}

	/**
	 * Each entry's item id carries the row position and its group id carries the action;
	 * onContextItemSelected reads both back. The share entry uses group 4. An invalid position
	 * adds no entries at all.
	 */
	@Override
	public void onPlaylistContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(SHOW_TRACK_INFO_ACTION, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && isPhoneDevice()) // Only show this on phones!
                menu.add(SET_RINGTONE_ACTION, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(SET_NOTIFICATION_ACTION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(SET_ALARM_ACTION, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	/**
	 * Item id -1 goes straight to the base class. Each sound action first checks whether system
	 * settings can be written, then storage permission. Group 0 is not consumed and falls through
	 * to the base class. Groups 11 to 19, declared near the end of the class, are handled in the
	 * nested switch.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed = false;
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 0:
				break;
			case SET_RINGTONE_ACTION:
				if (showRingtoneOption) {
					if (!canWriteSettings()) {
						requestWriteSettingsAndSet(SET_RINGTONE_ACTION, position);
					}
					else {
						requestStoragePermissionAndSet(SET_RINGTONE_ACTION, position);
					}
				}
				consumed = true;
				break;
			case SET_NOTIFICATION_ACTION:
				if (showNotificationOption) {
					if (!canWriteSettings()) {
						requestWriteSettingsAndSet(SET_NOTIFICATION_ACTION, position);
					}
					else {
						requestStoragePermissionAndSet(SET_NOTIFICATION_ACTION, position);
					}
				}
				consumed = true;
				break;
			case SET_ALARM_ACTION:
				if (showAlarmOption) {
					if (!canWriteSettings()) {
						requestWriteSettingsAndSet(SET_ALARM_ACTION, position);
					}
					else {
						requestStoragePermissionAndSet(SET_ALARM_ACTION, position);
					}
				}
				consumed = true;
				break;
			case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String shareThis = getNowPlayingText(audioItem);
							if (shareThis.length() == 0) {
								// Use the name of the app.
								shareThis = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareThis);
						}
						else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				consumed = true;	// We consumed the event even if we couldn't start a share activity.
				break;
			case SHOW_TRACK_INFO_ACTION:
			{
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Remember the item and show a progress dialog
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				consumed = true;
			}
			break;
			default:
				switch(item.getGroupId()) {
					// Only downloadable items that are not live are queued. Each PendingIntent
					// gets its own request code from NotificationIds.next(). The play
					// PendingIntent goes to the bound cache service, or inside a DOWNLOAD intent
					// with AUTOPLAY true when that service is not bound.
					case DOWNLOAD_AND_PLAY_TRACK_ACTION: // Download and play
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							// Don't allow downloading and playing a live stream.
							if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.source.isLive()) {
								int requestCode = NotificationIds.next();
								String trackTitle = audioItem.title;
								Intent playIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.PLAY",
										null, this, AudioService.class);
								playIntent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", position);
								playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
								if (playlist != null)
									playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_ID", playlist.playlistId);
								playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_MANAGER_PREFIX",
										Audio551270_PlaylistManager.getActionPrefix());
								if (trackTitle != null && !trackTitle.isEmpty())
									playIntent.putExtra("com.pelvevan.vallen.senorita.extra.TITLE", trackTitle);
								Intent loadIntent = Audio551270_PlaylistManager.createLoadIntent(this, "Audio551270_playlist.json");
								playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
								PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPending != null) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.url, false, true, playPending);
									}
									else {
										Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
										intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", true);
										intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT", playPending);
										startService(intent);
									}
									getEventKey();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						consumed = true;
					}
					break;
					// Same filter as download-and-play, but with AUTOPLAY false and no play
					// intent.
					case DOWNLOAD_TRACK_ACTION: // Download only
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							// Don't allow downloading a live stream.
							if (audioItem != null &&
								audioItem.isDownloadable() &&
								!audioItem.source.isLive()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.url);
								}
								else {
									Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", 
																	null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
									intent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
						consumed = true;
					}
					break;
					// Cancelling needs a bound cache service; there is no intent fallback.
					case CANCEL_DOWNLOAD_ACTION:
					{
						if (playlist != null && audioCacheService != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.url);
							}
						}
						consumed = true;
					}
					break;
					case PLAY_TRACK_ACTION:
					{
						playTrack(position);
						getEventKey();
						getActivityTitleForAnalytics();
						consumed = true;
					}
					break;
					case PLAY_STREAM_TRACK_ACTION:
					{
						playTrack(position);
						getEventKey();
						getActivityTitleForAnalytics();
						consumed = true;
					}
					break;
					// Pause and stop act only when the service holds this list and the row is its
					// current track.
					case PAUSE_TRACK_ACTION:
					{
						if (audioService != null && playlist != null) {
							boolean serviceIsPlayingTheList = playlist.sameTracks(audioService.getPlaylist());
							if (serviceIsPlayingTheList &&
								playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								Intent intent = new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
						consumed = true;
					}
					break;
					case STOP_TRACK_ACTION:
					{
						if (audioService != null && playlist != null) {
							boolean serviceIsPlayingTheList = playlist.sameTracks(audioService.getPlaylist());
							if (serviceIsPlayingTheList &&
								playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								Intent intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
								startService(intent);
							}
						}
						consumed = true;
					}
					break;
					// For the current row of the playing list, playback seeks to 0 and the cached
					// progress is reset. For any other row only the cached progress is reset. Rows
					// are redrawn only when something changed.
					case RESTART_TRACK_ACTION:
					{
						if (audioService != null && playlist != null) {
							boolean changed = false;
							boolean serviceIsPlayingTheList = playlist.sameTracks(audioService.getPlaylist());
							if (serviceIsPlayingTheList &&
								playlist.isCurrentIndex(position)) {
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(position), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						consumed = true;
					}
					break;
					// Removes the cached copy, through the bound service or by starting it with a
					// DELETE intent.
					case DELETE_TRACK_ACTION: // From cache
					{
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(audioItem.url);
								}
								else {
									Intent intent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DELETE", 
																	null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
									startService(intent);
								}
							}
						}
						consumed = true;
					}
					break;
				}
				break;
		}
		return (consumed || super.onContextItemSelected(item));
	}
	
	/**
	 * Records the action and row first. Without the permission, either a rationale dialog is shown
	 * or the request goes out directly, and the answer comes back in onRequestPermissionsResult
	 * with the action constant as request code. With the permission already granted, the sound is
	 * set at once and the pending fields are cleared.
	 */
	private void requestStoragePermissionAndSet(int ringtoneType, int position) {
		pendingAction = ringtoneType;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
					PackageManager.PERMISSION_GRANTED) {		
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio551270.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingAction);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingAction = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface di) {
								pendingAction = -1;
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				ringtoneType);
			return;
		}
		switch (ringtoneType) {
		case SET_RINGTONE_ACTION:
			setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			break;
		case SET_NOTIFICATION_ACTION:
			setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case SET_ALARM_ACTION:
			setRingtone(position, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingAction = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * The same listener serves OK and Cancel and tells them apart by which. Back or tapping
	 * outside calls the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog dialog;
		dialog = new AlertDialog.Builder(this).
				setMessage(message).
				setPositiveButton(android.R.string.ok, clickListener).
				setNegativeButton(android.R.string.cancel, clickListener).
				setOnCancelListener(cancelListener).
				create();
		dialog.show();
	}

	/**
	 * An empty grantResults, as when the request is interrupted, sets nothing. The pending fields
	 * are cleared afterwards for every request code, including ones passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_ACTION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_ACTION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_ACTION:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			// if this isn't a request we made, pass it along to the base class
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingAction = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * OK opens the system write-settings screen for this package. The return is handled in
	 * onActivityResult, which checks the permission again instead of the result code.
	 */
	private void requestWriteSettingsAndSet(int action, int position) {
		pendingAction = action;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface di, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.pelvevan.vallen.senorita"));
							startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						}
						break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingAction = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						// Dialog was cancelled, no settings access requested
						pendingAction = -1;
						pendingTrackIndex = -1;
					}
				};
		showPermissionDialog(message, clickListener, cancelListener);
	}
	
	/**
	 * Below API 23 (M), writing system settings needs no runtime grant, so the check returns true.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	
	/**
	 * Created by onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	
	/**
	 * The pending fields are cleared at once. The UI work is posted to the handler so it runs on
	 * the main thread whichever thread calls back. Null metadata, or the exact
	 * TrackMetadata.empty() instance, gives the item title only, an empty stream-status text that
	 * hides its row, and records the url in lastBadHtml.
	 */
	private void onTrackInfoReady(final AudioItem pendingItem, final TrackMetadata metadata) {
		pendingTrackInfoTask = null;
		this.pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if (metadata == null || metadata == TrackMetadata.empty()) {
						trackInfoTitle = pendingItem.title;
						trackInfoShoutcast = "";
						lastBadHtml = pendingItem.url;
					}
					else {
						// A song title is placed under the item title after a blank line; for
						// example "Radio" and "Tune" become "Radio", an empty line, then "Tune".
						String newline = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0)
							trackInfoTitle = pendingItem.title + newline + newline + metadata.getSongTitle();
						else
							trackInfoTitle = pendingItem.title;
						// A non-zero online value counts as online. Every listener and bitrate
						// line is separated by the platform line separator.
						trackInfoShoutcast = getString(metadata.online != 0 ?
										R.string.metadata_status_online :
										R.string.metadata_status_offline);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
											  metadata.currentListeners, metadata.uniqueListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
											  metadata.peakListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners,
											  metadata.maxListeners);
						trackInfoShoutcast += newline;
						trackInfoShoutcast += getString(R.string.metadata_bitrate,
											  metadata.bitrate);
					}
					// A stream has no artist, album or year: they are blanked here, so
					// onPrepareDialog hides those rows for stream info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewLastBadHtml(pendingItem.url);
				}
			});
		}
	}
	
	/**
	 * A null uri, or one that differs from lastBadHtml, counts as new. With lastBadHtml "u1", "u1"
	 * gives false and "u2" gives true.
	 */
	private boolean isNewLastBadHtml(String uriString) {
		// True unless the uri matches the last bad metadata source.
		boolean newLastBad = true;
		if (uriString != null && uriString.equals(lastBadHtml)) {
			newLastBad = false;
		}
		return newLastBad;
	}

	/**
	 * Managed dialogs are built once per id and kept until removeDialog, which each result path
	 * calls for the progress dialog. So every new request creates it again and onPrepareDialog
	 * runs for each show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;

		switch(id) {
		case DIALOG_GETTING_TRACK_INFO:
		{
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			// Cancelling the progress dialog stops a running fetch and removes the dialog; with no
			// task running, only the cancel itself happens.
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pendingTrackInfoTask != null) {
						pendingTrackInfoTask.cancel(true);
						pendingTrackInfoTask = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
		}
		break;
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

	        builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title);
			builder.setView(trackInfoView);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface v) {
					showingTrackInfo = false;
				}
			});
	        dialog = builder.create();
		}
		break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each row's heading, divider and text are shown when its field is
	 * non-empty and hidden otherwise. For the progress dialog, this is where the fetch for
	 * pendingItem starts, each time it is shown.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
		{
	        if (!showingTrackInfo || trackInfoView == null) break;
	        TextView textView;
	        textView = (TextView)trackInfoView.findViewById(R.id.title_text);
	        if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				}
				else {
					textView.setText(getString(R.string.track_has_no_title));
				}
	        }
			// Show the artist only if we know it.
	        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	        View artistLine = trackInfoView.findViewById(R.id.artist_line);
	        textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	        	if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
	        	if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
	        	if (textView != null) {
	        		textView.setText(trackInfoArtist);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else {
	        	if (artistHeading != null) artistHeading.setVisibility(View.GONE);
	        	if (artistLine != null) artistLine.setVisibility(View.GONE);
	        	if (textView != null) textView.setVisibility(View.GONE);
	        }
			// Show the album only if we know it.
	        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	        View albumLine = trackInfoView.findViewById(R.id.album_line);
	        textView = (TextView)trackInfoView.findViewById(R.id.album_text);
	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	        	if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
	        	if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
	        	if (textView != null) {
	        		textView.setText(trackInfoAlbum);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else {
	        	if (albumHeading != null) albumHeading.setVisibility(View.GONE);
	        	if (albumLine != null) albumLine.setVisibility(View.GONE);
	        	if (textView != null) textView.setVisibility(View.GONE);
	        }
			// Show the year only if we know it.
	        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	        View yearLine = trackInfoView.findViewById(R.id.year_line);
	        textView = (TextView)trackInfoView.findViewById(R.id.year_text);
	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
	        	if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
	        	if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
	        	if (textView != null) {
	        		textView.setText(trackInfoYear);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else {
	        	if (yearHeading != null) yearHeading.setVisibility(View.GONE);
	        	if (yearLine != null) yearLine.setVisibility(View.GONE);
	        	if (textView != null) textView.setVisibility(View.GONE);
	        }
			// Show the shoutcast metadata only if we know it.
	        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
	        textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	        	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
	        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
	        	if (textView != null) {
	        		textView.setText(trackInfoShoutcast);
	        		textView.setVisibility(View.VISIBLE);
	        	}
	        }
	        else {
	        	if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
	        	if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
	        	if (textView != null) textView.setVisibility(View.GONE);
	        }
			// Show the description only if we know it.
	        View descHeading = trackInfoView.findViewById(R.id.description_heading);
	        View descLine = trackInfoView.findViewById(R.id.description_line);
	        textView = (TextView)trackInfoView.findViewById(R.id.description_text);
	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	        	if (descHeading != null) descHeading.setVisibility(View.VISIBLE);
	        	if (descLine != null) descLine.setVisibility(View.VISIBLE);
	        	if (textView != null) {
	        		textView.setText(trackInfoDescription);
	        		textView.setVisibility(View.VISIBLE);
	        		final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
	        		if (sv != null) {
	        			// Posted so the scroll happens after the new text is laid out; scrolling
	        			// earlier would be clamped to the old content height.
	        			sv.post(new Runnable() {
	        				@Override
	        				public void run() {
	        					sv.scrollTo(0, trackInfoScrollY);
	        				}
	        			});
	        		}
	        	}
	        }
	        else {
	        	if (descHeading != null) descHeading.setVisibility(View.GONE);
	        	if (descLine != null) descLine.setVisibility(View.GONE);
	        	if (textView != null) textView.setVisibility(View.GONE);
	        }
		}
		break;
		case DIALOG_GETTING_TRACK_INFO:
		{
			final AudioItem audioItem = pendingItem;
			if (audioItem != null) {
				// A live item is fetched only when its url differs from lastBadHtml. The break
				// skips the immediate result below, and a url that just failed reports empty
				// metadata without a network call.
				if (audioItem.source.isLive()) {
					// Don't check for updated metadata unless
					// this is a new item or a new lastBadHtml.
					if (isNewLastBadHtml(audioItem.url)) {
						pendingItem = audioItem;
						MetadataFetchTask.Listener taskListener = new MetadataFetchTask.Listener() {
							private final AudioItem current = audioItem;
							@Override
							public void onMetadataReceived(TrackMetadata metadata) {
								onTrackInfoReady(current, metadata);
							}
						};
						MetadataFetchTask task = new MetadataFetchTask(taskListener);
						pendingTrackInfoTask = task;
						task.execute(new String[] { audioItem.url });
						break;
					}
					onTrackInfoReady(audioItem, TrackMetadata.empty());
				}
				else {
					pendingItem = audioItem;
					// For a file or asset, the tags come from the loader and the description from
					// the item, and the stream-status text is blanked so its row hides.
					TrackInfoLoader.ILoadListener taskListener = new TrackInfoLoader.ILoadListener() {
						private final AudioItem current = audioItem;
						@Override
						public void onLoadFinished(TrackInfoLoader loader) {
							Id3Metadata tags = loader.getId3Metadata();
							pendingTrackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							trackInfoTitle = tags.getTitle();
							trackInfoArtist = tags.getArtist();
							trackInfoAlbum = tags.getAlbum();
							trackInfoYear = tags.getYear();
							trackInfoShoutcast = "";
							trackInfoDescription = current.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					};
					// Asset paths are joined to the playlist folder; folder "music" and url
					// "a.mp3" open "music/a.mp3". This branch reads playlist.folder, so a list
					// must be present. If the asset cannot be opened, the dialog shows "Unknown: "
					// plus the url.
					if (audioItem.isAsset()) {
						AssetInfoLoader task = new AssetInfoLoader(taskListener);
						pendingTrackInfoTask = task;
						try {
							String path = audioItem.url;
							String baseFolder = playlist.folder;
							if (baseFolder != null && !"".equals(baseFolder)) {
								path = baseFolder + "/" + path;
							}	
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e) {
							e.printStackTrace();
							pendingTrackInfoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									public void run() {
										trackInfoTitle = "Unknown: " + audioItem.url;
										trackInfoShoutcast = "";
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoDescription = getString(R.string.content_description_not_available);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else {
						TrackInfoLoader task = new TrackInfoLoader(taskListener);
						pendingTrackInfoTask = task;
						task.execute(new String[] { audioItem.url });
					}
				}
			}
			else {
				// With no pending item, such as after a recreation that lost it, a dialog with
				// not-available text is posted instead of fetching.
				if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							trackInfoTitle = getString(R.string.content_description_not_available);
							trackInfoShoutcast = "";
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = getString(R.string.content_description_not_available);
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
		break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
		    if (canWriteSettings()) {
	            if (pendingAction != -1 && pendingTrackIndex != -1) {
		    		requestStoragePermissionAndSet(pendingAction, pendingTrackIndex);
	        	}
		    }
		    else {
				pendingAction = -1;
				pendingTrackIndex = -1;
		    }
		}
        super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A missing TelephonyManager counts as a phone. PHONE_TYPE_NONE means the device has no
	 * telephony radio.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * Needs mounted external storage, a list and a valid row. Live streams are refused, and so is
	 * the phone ringtone type on a device that is not a phone. Otherwise SetRingtoneService gets
	 * the item, the playlist folder and the type, and it reports back through SetRingtoneReceiver.
	 */
	private void setRingtone(int index, int ringtoneType) {
    	// Check to see if external storage is mounted.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
        	if (playlist != null) {
        		AudioItem audioItem;
        		if (playlist.isValidIndex(index))
        			audioItem = playlist.getItem(index);
        		else
        			audioItem = null;
        		if (audioItem != null) {
        			if (audioItem.source.isLive()) {
        				String string = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
        				Toast.makeText(this, string, Toast.LENGTH_LONG).show();
        			}
        			else if (!isPhoneDevice() &&
        					 (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {	// It's not a phone and they're trying to set the phone ringtone
        				Toast.makeText(this,
        						R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
        			}
        			else {
        				Intent intent = new Intent(this, SetRingtoneService.class);
        				intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
        				intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        				intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        				startService(intent);
        			}
        		}
        		else {
        			Toast.makeText(this,
        					R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
        		}
        	}
        	else {
        		Toast.makeText(this,
        				R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
        	}
        }
        else {
			String string = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, string, Toast.LENGTH_LONG).show();
        }
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager types; callers pass only those.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + ringtoneType);
	}
	
	/**
	 * Builds the title with whatever album, artist and year exist, comma-separated in that order
	 * inside parentheses. "Song" with album "A", artist "B" and year "1999" gives "Song (A, B,
	 * 1999)"; with only the year it gives "Song (1999)". Without a title only the url is used. The
	 * result is always wrapped in listening_to, even when empty.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String shareThis = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String albumTitle = audioItem.album;
				String artistName = audioItem.artist;
				String createdYearString = audioItem.year;
				boolean hasAlbumTitle = false;
				boolean hasArtist = false;
				boolean hasYear = false;
				if (albumTitle != null && albumTitle.length() > 0)
					hasAlbumTitle = true;
				if (artistName != null && artistName.length() > 0)
					hasArtist = true;
				if (createdYearString != null && createdYearString.length() > 0)
					hasYear = true;
				String ret = trackTitle;
				if (hasAlbumTitle || hasArtist || hasYear) {
					ret += " (";
					if (hasAlbumTitle) {
						ret += albumTitle;
						if (hasArtist) {
							ret += ", " + artistName;
							if (hasYear) {
								ret += ", " + createdYearString;
							}
						}
						else if (hasYear) {
							ret += ", " + createdYearString;
						}
					}
					else if (hasArtist) {
						ret += artistName;
						if (hasYear) {
							ret += ", " + createdYearString;
						}
					}
					else {
						ret += createdYearString;
					}
					ret += ")";
				}
				shareThis = ret;
				if (audioItem.showUrl()) {
					if (shareThis.length() > 0)
						shareThis += " ";
					shareThis += audioItem.url;
				}
			}
			else {
				String trackDataSource = audioItem.url;
				if (trackDataSource != null && trackDataSource.length() > 0)
					shareThis = audioItem.url;
			}
		}
		shareThis = getString(R.string.listening_to, shareThis);
		return shareThis;
	}

	/**
	 * False when the cache service is not bound or the name is null or empty. Otherwise it checks
	 * the file system, and CacheSyncTask calls it off the UI thread.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
				new File(audioCacheService.getPath(fileName)).exists();
	}

	/**
	 * Make the service use the given playlist, keeping the current track if the
	 * service is already playing a list the given one is based on.
	 */
	private void syncServicePlaylist(Playlist newList) {
		// Both receivers assign playlist before calling this, so newList and playlist are the same
		// object here. If the service's list fails matches() and also has other tracks, the
		// service is left alone. If the tracks are the same, the playing row is found again: first
		// from the service list's index when it matches the current item, then by item, then by
		// url. The list takes the service's state and is handed over.
		if (audioService != null && newList != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				if (!currentList.matches(playlist)) {
					if (!currentList.sameTracks(newList))
						return;
					int index = currentList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentList.getItem(index), audioService.getCurrentItem())) {
						// Try a different way of getting the current index.
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							index = newList.indexOf(playingItem);
							if (index == -1) {
								index = newList.indexOfUrl(playingItem.url);
							}
						}
						else {
							index = -1;
						}
					}
					if (newList.isValidIndex(index)) {
						newList.setCurrentIndex(index);
					}
				}
				newList.state = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
 	 * Broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.STATE");
				int playerTypeInt = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a State constant; null or an unknown name
				// throws.
				AudioService.State state = AudioService.State.valueOf(stateStr);
				// Playing shows pause and stops blinking. Paused shows play and blinks the time.
				// Stopped resets the seek bar and time and blanks the title unless it already
				// shows no_track. Preparing shows the service's now-playing text and resets the
				// time.
				switch (state) {
				case Playing: 
					updatePlayerUi();
					setPlayPauseVisible(true);
					stopBlinking();
					break;
				case Paused:
					setPlayPauseVisible(false);
					// Start blinking the time display
					if (blinker != null) blinker.start();
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					setPlayPauseVisible(false);
					stopBlinking();
					if (statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					setPlayPauseVisible(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeCurrent("0:00");
					break;
				}
				// When the visible items in the RecyclerView change, notifyDataSetChanged() should be called.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are dropped while the seek bar is not attached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// A null or empty text shows no_track. A non-empty text arriving while the service
				// is stopped is blanked unless the title already shows no_track.
				String text = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					// Ignore track name updates while the track is stopped.
					if (audioService != null &&
						audioService.getState() == AudioService.State.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.ERROR".equals(action)) {
				// An error message replaces the title and stays there until the next title update.
				String msg = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);	// Show error message in place of track name
				}
			}
		}
	}

	/**
 	 * Broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Do nothing
		}
	}
	
	/**
 	 * A playlist broadcast from PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean serviceIsPlayingTheList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameTracks(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio551270_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
				
					setupAdapter();
				
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
				
					// Writes the adopted list back through the manager.
					savePlaylist();
				
					if (serviceIsPlayingTheList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerUi();	// Update the UI.
				
					if (audioService != null && isPlayingCurrentPlaylist() &&
						audioService.getState() == AudioService.State.Paused) {
						// Start blinking the time display
						if (blinker != null) blinker.start();
					}
				}
			}
			else if ("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();	// Asynchronously ask the playlist manager to expand the playlist.
			}
			else if ("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// The manager already saves after expanding, so this branch does not save.
				boolean serviceIsPlayingTheList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameTracks(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio551270_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = playlistMode;
					syncServicePlaylist(playlist);
				
					setupAdapter();
				
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
				
					if (serviceIsPlayingTheList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no list came back, so the indicator never stays on after an
				// expansion ends.
				stopRefreshAnimation();
			}
			else if ("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			}
			else if ("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only a failed expansion
				// needs UI work: collapsing the refresh indicator.
				String statusString = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_LOADING:
						// The operation failed, so no need to do anything.
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						// The operation failed, so no need to do anything.
						break;
					}
				}
			}
		}
	}

	// Context menu group ids
	
	private static final int SHOW_TRACK_INFO_ACTION = 6;
	private static final int DOWNLOAD_AND_PLAY_TRACK_ACTION = 11;
	private static final int DOWNLOAD_TRACK_ACTION = 12;
	private static final int CANCEL_DOWNLOAD_ACTION = 13;
	private static final int PLAY_TRACK_ACTION = 14;
	private static final int PLAY_STREAM_TRACK_ACTION = 15;
	private static final int PAUSE_TRACK_ACTION = 16;
	private static final int STOP_TRACK_ACTION = 17;
	private static final int RESTART_TRACK_ACTION = 18;
	private static final int DELETE_TRACK_ACTION = 19;

	/**
	 * With the menu item present, its action view is expanded as a progress indicator. Otherwise
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * The remembered request is always cleared, so a stop before the menu exists cancels a
	 * deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
	 * receiver expand the list instead.
	 */
	private void loadPlaylist(long maxAge) {
		// Set up intent to start loading the cached or raw JSON playlist file.
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.action.LOAD",
				null, this, Audio551270_PlaylistManager.class);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551270_playlist.json");
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}
	
	/**
	 * The list is handed to the manager's static setter before the SAVE intent starts, because the
	 * manager reads it from there.
	 */
	private void savePlaylist() {
		// Set up intent to tell the playlist manager to write the current playlist.
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551270.PlaylistManager.action.SAVE",
				null, this, Audio551270_PlaylistManager.class);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551270_playlist.json");
		Audio551270_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The seek bar is looked up again on each call because onStop clears the field. Without a
	 * service playing this list, every control is reset and the title shows no_track.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService == null || !isPlayingCurrentPlaylist()) {
			// The player is not running.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			setPlayPauseVisible(false);
			setTimeCurrent("0:00");
			setTimeTotal("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		else {
			// The player is running.
			seekBar.setEnabled(true);
			// The seek bar's maximum is the track duration, so progress and duration share one
			// unit. The title is replaced only when none is shown or it reads no_track. A position
			// or duration of -1 shows 0:00.
			if (audioService.hasTrack()) {
				seekBar.setMax(audioService.getDuration());
				if (trackTitleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setTimeCurrent(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(0);
					setTimeCurrent("0:00");
				}
				position = audioService.getDuration();
				if (position != -1) {
					setTimeTotal(TimeFormatter.format(position));
				}
				else {
					setTimeTotal("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			// Only user drags seek, and only while the service holds this list; the time label
			// follows the drag either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist())
							audioService.seekTo(progress);
						setTimeCurrent(TimeFormatter.format(progress));
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar arg0) {
				}
			});
			setPlayPauseVisible(audioService.isPlaying());
		}
	}
	
	/**
	 * Exactly one of play and pause is shown. Playing is forced to false unless the service holds
	 * this list, so isPlaying true with another list shows play.
	 */
	private void setPlayPauseVisible(boolean isPlaying) {
		isPlaying &= isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmed secondary colour, and SHUFFLE tints the
	 * current drawable in the primary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null)
			return;
		switch(playlistMode) {
		case SEQUENTIAL:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case SHUFFLE:
			shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	/**
	 * OFF is the plain icon in the secondary colour, ONE_TRACK the repeat-one icon in the primary
	 * colour, and ALL_TRACKS the plain icon ending in the primary colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null)
			return;
		switch(repeatMode) {
		case OFF:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ONE_TRACK:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		case ALL_TRACKS:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
			repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			break;
		default:
			repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}
	
	/**
	 * Null or empty text shows nothing; otherwise the single Toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String str) {
		if (str != null && str.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this,
						"", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(str);
				toast.show();
			}
		}
	}
	
	/**
	 * Set the total play time of the current track.
	 * @param text usually a time in the format "m:ss"
	 */
	private void setTimeTotal(String text) {
		if (timeTotalView == null)
			timeTotalView = (TextView)findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}
	
	/**
	 * Set the current play time of the current track.
	 * @param text usually a time in the format "m:ss"
	 */
	private void setTimeCurrent(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	/**
	 * Set the title of the current track.
	 * @param text is a track title (or artist plus track title or other)
	 */
	private void setTrackTitle(String text) {
		// statusText is updated even when the view is missing, so saved state and the no_track
		// checks always see the latest text.
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Stop the blinking of current time view and make it visible.
	 */
	private void stopBlinking() {
		// When the time view has not been found yet, the blinker is left running.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
		// Nothing to do here.
	}
	
	/**
 	 * A status update from SetRingtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * Reconciles cache entries for each playlist item with the files on disk and the player state,
	 * on a background thread. It loops until the end or until onStop cancels it, and returns
	 * whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		
		Audio551270 activity;
		
		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean touchedAnyStatus = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean offline = CachePreferences.isOfflineEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				// With a service, flagged entries lose the flag when offline mode is off or the
				// file is gone, and unflagged DOWNLOADED entries gain it or fall back to NONE.
				// Queued entries start downloading when auto-download is on. PLAYING or STREAMING
				// entries that are not the current track become STOPPED.
				if (activity.audioService != null) {
					boolean thisPlaylistLoaded = activity.playlist.sameTracks(activity.audioService.getPlaylist());
					// When the service holds other tracks, items are compared against
					// AudioItem.empty() instead of the service's current item.
					AudioItem currentAudioItem = thisPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						AudioItem audioItem = activity.playlist.getItem(idx);
						if (audioItem == null) continue;
						String uriString = audioItem.url;
						boolean isCurrentItem = audioItem.isSameTrack(currentAudioItem);
						AudioCacheService serv = activity.audioCacheService;
						if (serv.hasEntry(uriString)) {
							CacheItem ci = serv.getCacheItem(uriString);
							if (ci.flagged) {
								// Unflag the item if its file is gone.
								if (!(offline && activity.cacheFileExists(ci.fileName))) {
									serv.setFlagged(uriString, false);
									touchedAnyStatus = true;
								}
							}
							else if (ci.status == CacheItem.Status.DOWNLOADED) {
								// Flag the item if its file exists, else reset its status.
								if (offline && activity.cacheFileExists(ci.fileName)) {
									serv.setFlagged(uriString, true);
								}
								else {
									serv.setStatus(uriString, CacheItem.Status.NONE);
								}
								touchedAnyStatus = true;
							}
							
							CacheItem.Status status = ci.status;
							if (autoDownload && status == CacheItem.Status.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
									serv.download(audioItem.url);
								}
							}
							else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
									 (!thisPlaylistLoaded || !isCurrentItem)) {
								serv.setStatus(uriString, CacheItem.Status.STOPPED);
								touchedAnyStatus = true;
							}
						}
						
						// The current track's entry mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. A stopped player leaves the entry
						// unchanged, and continue skips setting touchedAnyStatus.
						if (thisPlaylistLoaded && isCurrentItem) {
	    					// Sync the audio cache state to the audio player state.
  	    					if (activity.audioService.isPlaying()) {
    							if (activity.audioService.isStreaming()) {
									serv.setStatus(uriString, CacheItem.Status.STREAMING);
    							}
    							else {
    								serv.setStatus(uriString, CacheItem.Status.PLAYING);
    							}
    						}
    						else {
    							if (!activity.audioService.isPaused())
    								continue;
    							serv.setStatus(uriString, CacheItem.Status.PAUSED);
    						}
							touchedAnyStatus = true;
						}
					}
				}
				else {
					// Without a service only the flag reconciliation runs; entries that need no
					// change are skipped with continue.
					int count = activity.playlist.size();
					for (int idx = 0; idx < count && !isCancelled(); ++idx) {
						AudioItem audioItem = activity.playlist.getItem(idx);
						if (audioItem == null) continue;
						String uriString = audioItem.url;
						AudioCacheService serv = activity.audioCacheService;
						if (serv.hasEntry(uriString)) {
							CacheItem ci = serv.getCacheItem(uriString);
							if (ci.flagged) {
								if (offline && activity.cacheFileExists(ci.fileName))
									continue;
								serv.setFlagged(uriString, false);
							}
							else {
								if (ci.status != CacheItem.Status.DOWNLOADED)
									continue;
								if (offline && activity.cacheFileExists(ci.fileName)) {
									serv.setFlagged(uriString, true);
								}
								else {
									serv.setStatus(uriString, CacheItem.Status.NONE);
								}
							}
							touchedAnyStatus = true;
						}
					}
				}
			}
			return touchedAnyStatus;
		}
		
		@Override
		protected final void onPostExecute(Boolean touchedAnyStatus) {
			// A cancelled task changes nothing. Otherwise rows are redrawn only when some entry
			// changed.
			if (isCancelled()) return;
			
			if (touchedAnyStatus) {
				// When the visible items in the RecyclerView change (e.g. cache files change),
				// notifyDataSetChanged() should be called.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
		
	}	

}
