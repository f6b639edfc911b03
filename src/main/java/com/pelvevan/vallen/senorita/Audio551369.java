package com.pelvevan.vallen.senorita;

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

/**
 * Acts as the list's item-click and context-menu listener and as the click listener of every
 * transport button, so all row and control callbacks arrive at this one instance.
 */
public class Audio551369 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
	/**
	 * Shared by every instance; created once in the static block below and asked by
	 * isParentReachable with this activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker;
	
	static
	{
		parentChecker = new AndromoActivity.ParentChecker();
	}
	
	private static boolean initialized = true;
	/**
	 * Last swatch color painted on the controls bar; only set when onToolbarSwatchReady gets a
	 * value other than -1.
	 */
	private int toolbarColor;
	
	@Override
	protected boolean isParentReachable()
	{
		return Audio551369.parentChecker.isReachable(this, "material");	
	}


	@Override
	public String[] getParentClassNamesArray()
	{
		// The names come from a string-array resource, so the set of parent classes changes
		// without touching this code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio551369_activity_title);
	}

	@Override
	protected void setContentView()
	{
		// The layout must hold the recycler view, since onCreate configures it without a null
		// check, plus the music_controls stub and any of the transport buttons.
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Fetched before anything else because onStart registers all three receivers on it and
		// onStop unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio551369_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated root keeps the id set in its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View controlView = stub.inflate();
			if (controlView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		// The button fields may already hold views; they are looked up once and reused by
		// updatePlayPauseButtons, which toggles their visibility.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		// Controls absent from the inflated layout are skipped, so a layout may leave any of them
		// out; each present one routes to onClick.
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		// Fixed size tells RecyclerView its own size does not depend on the adapter contents;
		// layoutManager is kept because savePlaybackPosition reads the first visible row from it
		// and refreshPlaylistAdapter scrolls back to that row.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent color as not yet resolved, so it is looked up once and then reused
		// by the share fallbacks.
		if (accentColor == -1)
			accentColor = AppUtils.getAccentColor(this);
		boolean loadTrackInfo = false;

		if (savedInstanceState != null)
		{
			// Every key read here is written by onSaveInstanceState under the same name; renaming
			// one side alone silently loses that value.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A non-null item means a track-info request was still running when the old instance
			// went away; loadTrackInfo then lifts the age limit on the saved playlist below.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				loadTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the title through setTrackTitle also sets statusText again and puts the
			// text back on screen before any service connects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// refreshPending is restored so onCreateOptionsMenu can resume the spinner of an
			// expansion begun by the previous instance.
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean(("NeedRefreshAction"));
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested; refreshPlaylistAdapter and onServiceConnected
			// consume the value. Read on a fresh start only, so a recreated screen does not start
			// the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// If the manager is idle this screen decides how to get its list; if it is already loading
		// or expanding, the result will arrive as a broadcast and nothing is started twice.
		if (!Audio551369_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Playlist.isExpandable decides from the track type and file arrays; an expandable
			// list is handled by the manager and kept in a JSON file, while any other list is
			// built right here in memory.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio551369_track_types,
					R.array.Audio551369_track_files);
			if (playlistExpandable)
			{
				//
				// Load the saved playlist; ignore its age while track info is pending
				//
				needRefresh = true;
				// A saved list older than one day is not reused.
				long threshold = (showingTrackInfo || loadTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
				// Example: with no track info pending the limit is DateUtils.DAY_IN_MILLIS,
				// 86400000 ms; a rotation during a track-info request passes 0 instead. The answer
				// comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(threshold);
			}
			else
			{
				// Non-expandable lists are built synchronously from the resource arrays, so the
				// adapter can be filled at once without waiting for the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio551369/playlist_993712_245788_551369";
				Playlist.PlaylistExpander trackExpander = expander.withTracks(this, R.array.Audio551369_track_files,
						R.array.Audio551369_track_titles, R.array.Audio551369_track_descriptions,
						R.array.Audio551369_track_types);
				trackExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				trackExpander.playlistMode = getPlaylistMode();
				trackExpander.repeatMode = getRepeatMode();
				// The class name is used as the list id here and in expandPlaylist, so a list
				// built either way carries the same id, which the cache-and-play action also sends
				// to the service.
				trackExpander.playlistId = getClass().getName();
				playlist = trackExpander.build();
				// Also handles an AutoPlayTrack request if the player service is already
				// connected; otherwise onServiceConnected does it.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			//
			//It is loading now
			//
			if (savedInstanceState == null)
			{
				// Only a fresh start recomputes these; a recreated instance keeps the flags it
				// restored above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio551369_track_types,
						R.array.Audio551369_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio551369_PlaylistManager.isExpanding(this))
			{
				// Only an expansion shows the spinner; a plain load runs without it.
				startRefreshAnimation();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front, even
		// when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			// rotation stays -1 when no default display is returned.
			rotation = display.getRotation();
		}

		// -1 asks applyColors to derive the colors from the toolbar theme; a swatch may repaint
		// them later through onToolbarSwatchReady.
		applyColors(-1);
	}

	/**
	 * Tints the transport controls: play, pause, prev, next, title and times get primaryColor,
	 * while the shuffle and repeat indicators get secondaryColor, which serves as their off state.
	 * A color of -1 means derive primaryColor from the toolbar theme's background; if the theme
	 * attribute resolves to 0, primaryColor keeps its previous value.
	 */
	private void applyColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, toolbarTheme));
			}
		}
		else
		{
			primaryColor = color;
		}

		// Without a toolbar theme secondaryColor equals primaryColor, so the on and off states of
		// the indicators look the same.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			secondaryColor = ThemeUtils.blend(ThemeUtils.getBackgroundColor(this, toolbarTheme), primaryColor);
		}

		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)this.findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(primaryColor);
		}

		TextView current = (TextView)this.findViewById(R.id.time_current);
		if (current != null)
		{
			current.setTextColor(primaryColor);
		}

		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView total = (TextView)this.findViewById(R.id.time_total);
		if (total != null)
		{
			total.setTextColor(primaryColor);
		}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor)
	{
		// A swatch of -1 leaves the bar background alone, but the foreground color is still
		// applied, and -1 there falls back to the theme colors.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout llControls = (LinearLayout) this.findViewById(R.id.music_controls);
			if (llControls != null)
			{
				llControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColors(foregroundColor);
	}


	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

	@Override
	protected void onStart()
	{
		super.onStart();

		// Read on every start so a preference changed on another screen takes effect when this one
		// comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding is raised before bindService so a second start, or playTrack, does not
		// bind again before onServiceConnected arrives; onStop clears both flags.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.pelvevan.vallen.senorita.audio.action.START", null, this, AudioService.class);
			// Player type 0 is also what the play button and the cache-and-play action send.
			intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start without a flag because onStop unbinds it on
		// every stop; its connection callback starts a CacheSyncTask.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and nulls the field, so registrations stay paired one to one.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED");
			filter.addAction("com.pelvevan.vallen.senorita.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			// These actions carry the Audio551369 prefix, so only broadcasts from this screen's
			// own manager reach PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the player connects this shows the idle state: disabled seek bar, zero times and
		// the no-track title; onServiceConnected runs it again with real values.
		updatePlaybackUi();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Nothing is reloaded for a list built from resources, since that list is held in memory.
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio551369_PlaylistManager.getStatus(this);
			// EXPANDED means the last expansion finished, so the list is expanded afresh; SAVED
			// reloads the file with the one-day limit.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the scroll row and playlist state while the list is still laid out, so
		// refreshPlaylistAdapter can scroll back to it next time.
		savePlaybackPosition();
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdHelper.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, since an expansion started by this
		// screen asks the manager to save when it finishes.
		if (playlistExpandable && !Audio551369_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		// The sync task reads this activity's playlist and cacheService in the background, so it
		// is cancelled before the cache service is unbound below; its loop checks isCancelled
		// between tracks.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A binding is released once asked for, connected or not. Both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// Unbound without a check because onStart binds the cache service every time.
		unbindService(cacheConnection);
		cacheBound = false;

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping these view references makes setTrackTitle and updatePlaybackUi look the views
		// up again after the next start; a null seekBar also stops progressUpdater from
		// rescheduling itself.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy()
	{
		// A running metadata or track-info task is cancelled so its listener does not post dialogs
		// to a destroyed activity.
		if (currentTask != null)
		{
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;

		// Only the reference is dropped; the service connection was already released in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// Written only while a track-info request is in flight; onCreate treats its presence as a
		// request to resume.
		if (pendingItem != null)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastBadHtml);

		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the info dialog is open; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		// These three flags let a recreated screen resume the refresh spinner and keep or drop the
		// refresh menu item without asking the manager again.
		state.putBoolean("StartProgressWhenActionReady", refreshPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);

		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	/**
	 * Asks the manager to rebuild the list from the resource arrays. The list handed to
	 * setCurrentPlaylist skips the withTracks step used in onCreate and carries only path, update
	 * mode, play and repeat modes and the list id; the arrays go by resource id in the intent.
	 * SAVE_AFTER_EXPANDING makes the manager write the JSON file itself, and the result comes back
	 * as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, both of which stop the spinner
	 * started here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio551369_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio551369/playlist_993712_245788_551369";
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.playlistMode = getPlaylistMode();
		expander.repeatMode = getRepeatMode();
		expander.playlistId = getClass().getName();
		Audio551369_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID", R.array.Audio551369_track_files);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio551369_track_titles);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio551369_track_descriptions);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio551369_track_types);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551369_playlist.json");
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list, scrolls to the saved row, and plays a requested
	 * track once both the list and the player exist. An adapter is created only the first time;
	 * later calls swap the playlist into it, so the recycler keeps one adapter.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551369));
		}
		else
		{
			PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (recyclerAdapter != null)
			{
				recyclerAdapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			// listIndex comes from savePlaybackPosition in this activity's own preferences file; 0
			// when none was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Without a player the request in autoPlayTrack stays set, and onServiceConnected plays it
		// once the service binds.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playingCurrentPlaylist = playlist.sameTracks(audioService.getPlaylist());

				// A track starts only when the service is stopped or is paused on another
				// playlist, so something already playing is not interrupted.
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track was started, so a request is acted on at most
				// once. Example: AutoPlayTrack 2 with the player stopped plays row 2; with the
				// player busy on this list nothing starts and the request is still dropped.
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				boolean playingCurrentPlaylist = playlist.sameTracks(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects trackIndex in the local list, gives that list to the player and starts it at that
	 * index through a play-action intent. The row is checked through the adapter, so an index it
	 * does not hold is dropped without starting anything. If the player is not bound yet, the same
	 * intent is used to bind and onServiceConnected refreshes the controls; otherwise they are
	 * refreshed at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			// The index is set before the service receives the list, so both sides agree on the
			// current track when the play intent arrives.
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setStartPlaying(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Forces setTrackTitle to look the title view up again on the next update.
			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Repeat and shuffle modes live in this named file, while scroll row and track state go to the
	 * activity's own getPreferences file.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.pelvevan.vallen.senorita.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the player, the local list and the indicator, then persists it so
	 * getRepeatMode returns it next time. Menu picks pass a null message and stay silent; the
	 * indicator button passes text and shows a toast. commit writes synchronously, so the mode is
	 * stored before any later read.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same flow as setRepeatMode for play order. Switching to SHUFFLE reshuffles the local list on
	 * every call; switching to SEQUENTIAL only changes the mode field, with no reordering done
	 * here.
	 */
	private void setShuffleMode(Playlist.PlaylistMode newMode, String message)
	{
		if (playlist != null)
		{
			playlist.playlistMode = newMode;
			if (newMode == Playlist.PlaylistMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist newPlaylist = null;
		// Without a connected player only the local list, the icon and the stored value change.
		if (audioService != null)
		{
			newPlaylist = audioService.getPlaylist();
		}

		if (newPlaylist != null)
		{
			newPlaylist.playlistMode = newMode;
			// The service's playlist is shuffled a second time only when isSamePlaylist reports that it
			// is not this activity's list instance, or when there is no list here.
			if (newMode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !newPlaylist.isSamePlaylist(playlist) : true))
			{
				newPlaylist.shuffle();
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Stored preference first, default OFF. valueOf never returns null; it throws
	 * IllegalArgumentException if the stored name is not a RepeatMode, so the fallbacks below run
	 * only when the preferences object itself is null, trying the local list, then the player,
	 * then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode ret = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String current = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			ret = Playlist.RepeatMode.valueOf(current);
		}

		if (ret == null)
		{
			if (playlist != null)
			{
				ret = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				ret = audioService.getRepeatMode();
			}
			else
			{
				ret = Playlist.RepeatMode.OFF;
			}
		}

		return ret;
	}

	/**
	 * Mirrors getRepeatMode for play order, with SEQUENTIAL as the stored default and the last
	 * fallback.
	 */
	private Playlist.PlaylistMode getPlaylistMode()
	{
		Playlist.PlaylistMode ret = null;

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			String current = preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name());
			ret = Playlist.PlaylistMode.valueOf(current);
		}
		if (ret == null)
		{
			if (playlist != null)
			{
				ret = playlist.playlistMode;
			}
			else if (audioService != null)
			{
				ret = audioService.getPlaylistMode();
			}
			else
			{
				ret = Playlist.PlaylistMode.SEQUENTIAL;
			}
		}

		return ret;
	}

	/**
	 * Records the first fully visible row and, when a list exists, its state name and current
	 * index. Example: with rows 4 to 9 on screen and row 4 cut off at the top, 5 is saved; when no
	 * row is fully visible the layout manager gives -1 and 0 is saved.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager == null)
		{
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Set in onCreate and read by the adapter, scroll and redraw code throughout the activity.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null when the menu is not built yet or the list is not expandable;
	 * startRefreshAnimation and stopRefreshAnimation act on it.
	 */
	private MenuItem refreshItem;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When enabled, share is forced onto the action bar with its own icon; when disabled it is
		// removed from the inflated menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for lists the manager can expand; an expansion already
		// running before the menu existed left refreshPending set, so its spinner starts now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu opens.
		// Example: a stored PLAYLIST_MODE of SHUFFLE checks shuffle_mode_on; any mode other than
		// SEQUENTIAL maps to on.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.shuffle_mode_off;
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					itemId = R.id.shuffle_mode_off;
				}
				else
				{
					itemId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Example: a stored REPEAT_MODE of ONE_TRACK checks repeat_mode_single.
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
				MenuItem subItem = subMenu.findItem(itemId);
				if (subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
			// Only shows a toast; it does not scroll to any row.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retVal = true;
				break;

			case R.id.refresh:
				// The scroll row is saved first so the list reopens at the same place once
				// PLAYLIST_EXPANDED swaps in the new list.
				savePlaybackPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retVal = true;
				break;

			case R.id.repeat_mode_all:
				// Repeat changes from the menu need a local list; without one the item falls
				// through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					retVal = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					retVal = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					retVal = true;
				}
				break;

			case R.id.share:
			{
				// Share text priority: the player's now-playing text plus the item url when
				// showUrl allows, then the local list's current item, then the app label. Example:
				// playing "Song" with its url shown gives the listening_to text for "Song", a
				// space and the url.
				String shareText = "";
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem trackInfo = audioService.getCurrentItem();
					if (trackInfo != null && trackInfo.showUrl())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += trackInfo.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
							AppUtils.getAppLabel(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				retVal = true;
				break;
			}

			// The shuffle items leave retVal false, so the base class also sees them after the
			// mode is applied.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				// Reported as handled even without a player, so the stop item never reaches the
				// base class.
				retVal = true;
				break;
		}
		return (retVal || super.onOptionsItemSelected(item));
	}

	/**
	 * True only when both the player and the local list exist and sameTracks reports the player's
	 * list as matching this one; most UI updates are gated on it.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null && playlist != null) ? playlist.sameTracks(audioService.getPlaylist()) : false);
	}

	/**
	 * Builds the long-press menu for one row. Each entry stores the row position as its item id
	 * and its action as the group id: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
	 * sound, 4 share. An invalid position adds nothing.
	 */
	@Override
	public final void onPlaylistContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires telephony, matching setRingtone, which refuses
			// ringtones on devices without a phone type.
			if (ringtoneEnabled && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onPlaylistContextMenu stores the list position in the item id and the action in the group
		// id.
		int position = item.getItemId();

		// -1 is never a row position, so such items go straight to the base class.
		if (position != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				switch (groupId)
				{
					case 1:
						if (ringtoneEnabled)
						{
							// On Android 6 and later the write-settings grant is asked for first;
							// the break skips the storage request, which onActivityResult resumes
							// once the settings screen returns.
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings())
							{
								requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
								break;
							}
							requestStoragePermission(PERMISSION_REQUEST_SET_RINGTONE, position);
						}
						break;

					case 2:
						if (notificationEnabled)
						{
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings())
							{
								requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
								break;
							}
							requestStoragePermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
						}
						break;

					case 3:
						if (alarmEnabled)
						{
							if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && !canWriteSettings())
							{
								requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
								break;
							}
							requestStoragePermission(PERMISSION_REQUEST_SET_ALARM, position);
						}
						break;

					// Shares the chosen row, not the playing track, through the same text builder
					// as the menu share.
					case 4:
						if (shareEnabled)
						{
							Intent intent = null;
							if (playlist != null)
							{
								AudioItem audioItem = playlist.getItem(position);
								if (audioItem != null)
								{
									String nowPlaying = buildNowPlayingText(audioItem);
									if (nowPlaying.length() == 0)
									{
										nowPlaying = getString(R.string.listening_to,
												AppUtils.getAppLabel(this, accentColor));
									}
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null)
							{
								startActivity(intent);
							}
						}
						break;

					case 11:
						//
						// Cache the track and play it once the download is done
						//
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
							{
								// Two request codes from NotificationIds.next keep the play and
								// load PendingIntents distinct, since PendingIntents with the same
								// request code and equal intents are reused rather than created
								// anew.
								int rc = NotificationIds.next();
								Playlist newPlaylist = playlist;
								String nowPlayingText = audioItem.title;

								// The play intent names the track by index, list id and manager
								// prefix, carries a PendingIntent that starts a manager load of
								// the saved JSON file, and is itself wrapped in a PendingIntent
								// handed to the download.
								Intent newIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.PLAY", null, this, AudioService.class);
								newIntent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", position);
								newIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
								if (newPlaylist != null)
								{
									newIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_ID", newPlaylist.playlistId);
								}
								newIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_MANAGER_PREFIX",
										Audio551369_PlaylistManager.getActionPrefix());
								if (nowPlayingText != null && !nowPlayingText.isEmpty())
								{
									newIntent.putExtra("com.pelvevan.vallen.senorita.extra.TITLE", nowPlayingText);
								}

								Intent loadIntent = Audio551369_PlaylistManager.createLoadIntent(this, "Audio551369_playlist.json");
								newIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));

								PendingIntent pending = PendingIntent.getService(this, rc, newIntent, 0);
								if (pending != null)
								{
									// A bound cache service takes the request directly; otherwise
									// AudioCacheService is started with the same url, autoplay
									// flag and play intent as extras.
									if (cacheService != null)
									{
										cacheService.startDownload(audioItem.url, false, true, pending);
									}
									else
									{
										Intent downloadIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
										downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT", pending);
										startService(downloadIntent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case 12:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							// Live streams and non-downloadable items are skipped without
							// feedback.
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
							{
								if (cacheService != null)
								{
									cacheService.download(audioItem.url);
								}
								else
								{
									Intent downloadIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
									downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
						break;

					case 13:
						// Cancelling acts only through the bound cache service.
						if (playlist != null && cacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								cacheService.cancelDownload(audioItem.url);
							}
						}
						break;

					case 14:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					case 15:
						playTrack(position);
						getEventName();
						getActivityTitleForAnalytics();
						break;

					case 16:
						if (audioService != null && playlist != null)
						{
							// Pause, stop and restart act only when the service is playing this
							// playlist and the position is its current track.
							if (playlist.sameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								// The start position is reset so a later play starts the track
								// from the beginning.
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case 17:
						if (audioService != null && playlist != null)
						{
							if (playlist.sameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intent);
							}
						}
						break;

					case 18:
					{
						// reset records whether any progress changed, so rows are redrawn only
						// then. The playing current track is also seeked to 0; any other row only
						// has its stored cache progress cleared, which needs the cache service.
						boolean reset = false;
						if (audioService != null && playlist != null)
						{
							if (playlist.sameTracks(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
							{
								audioService.startPosition = 0;
								audioService.setStartPlaying(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUri(position), 0);
								}
								reset = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(position), 0);
								reset = true;
							}
							if (reset)
							{
								RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
								if (recyclerAdapter != null)
								{
									recyclerAdapter.notifyDataSetChanged();
								}
							}
						}
						break;
					}

					case 19:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCache(audioItem.url);
								}
								else
								{
									Intent deleteIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DELETE", null,
											getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", audioItem.url);
									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected(item);
				}
			}
			else if (playlist != null)
			{
				// Track info: the item is parked in pendingItem and the progress dialog is shown;
				// onPrepareDialog starts the matching loader for it.
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.source.isLive();
					pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every item with a position is reported as handled here, except groups that reach the
			// default case.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Request codes shared by the permission requests and onRequestPermissionsResult.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM = 3;

	/**
	 * Runs the ringtone, notification or alarm action for position once WRITE_EXTERNAL_STORAGE is
	 * granted. The request and position are held in pendingPermissionRequest and
	 * pendingTrackIndex across the rationale dialog and the system callback. Both are reset
	 * to -1, meaning nothing is pending, on every exit.
	 */
	private void requestStoragePermission(int requestCode, int position)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// When the system asks for an explanation first, the request waits for the user's
				// OK; declining or cancelling clears the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio551369.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else
			{
				// Without a rationale the system dialog is requested at once; the answer arrives
				// in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else
		{
			// Already granted: the action runs immediately with the given position and the pending
			// pair is cleared.
			switch (requestCode)
			{
				case PERMISSION_REQUEST_SET_RINGTONE:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case PERMISSION_REQUEST_SET_NOTIFICATION:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case PERMISSION_REQUEST_SET_ALARM:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener,
								DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener serves OK and Cancel; it tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel,
				clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The system callback carries only the request code, so the row comes from pendingTrackIndex
	 * set by requestStoragePermission. A denial or an empty result does nothing, and the pending
	 * pair is cleared after every result, handled or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case PERMISSION_REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case PERMISSION_REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * After a confirming dialog, opens the system screen where the user can let this app modify
	 * system settings. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Points the settings screen at this app's own package.
						intent.setData(Uri.parse("package:com.pelvevan.vallen.senorita"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Before Android 6 there is no separate write-settings grant, so the answer is always true.
	 */
	private boolean canWriteSettings()
	{
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			ret = Settings.System.canWrite(this);
		}
		return ret;
	}

	/**
	 * Receives live-stream metadata for the track-info dialog; onMetadataReceived shows
	 * pendingItem, which onPrepareDialog set to the item before starting the fetch.
	 */
	final class MetadataLoadListener implements MetadataFetchTask.Listener
	{
		private Audio551369 activity;
		private String title;
		private String uri;

		public MetadataLoadListener(Audio551369 activity, final AudioItem item)
		{
			this.activity = activity;
			this.title = item.title;
			this.uri = item.url;
		}

		public void onPreLoad(String uri)
		{
		}

		public void onIcyDataLoaded(String uri, String icy)
		{
			// Any ICY reply clears the remembered url, so the next info request for a live item
			// queries the server again.
			lastBadHtml = null;
		}

		@Override
		public void onMetadataReceived(TrackMetadata metadata)
		{
			showTrackInfo(pendingItem, metadata);
		}

	}

	/**
	 * The loader currently filling the track-info dialog; cleared when its result or error is
	 * handled and cancelled on destroy or when the progress dialog is cancelled.
	 */
	MetadataTask currentTask;
	/**
	 * Url of the last live stream whose metadata came back empty; isDifferentHtml is false for it,
	 * so the next request for that stream skips the server and shows empty metadata. volatile
	 * makes a write from any thread visible to the next check.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the list is managed by the playlist manager; it gates loading, saving, reloading
	 * on restart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean configChanging;

	/**
	 * Shown when an asset cannot be opened: clears the request, closes the progress dialog and
	 * opens the info dialog with the item's title and description and the no-link text in the
	 * other fields. Static, so it reaches the activity only through its field.
	 */
	final static class MetadataErrorRunnable implements Runnable
	{
		private Audio551369 activity;
		private AudioItem item;

		public MetadataErrorRunnable(Audio551369 activity, final AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public void run()
		{
			activity.currentTask = null;
			activity.pendingItem = null;
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = activity.getString(R.string.track_info_no_link);
			activity.trackInfoAlbum = activity.getString(R.string.track_info_no_link);
			activity.trackInfoYear = activity.getString(R.string.track_info_no_link);
			activity.trackInfoShoutcast = activity.getString(R.string.track_info_no_link);
			activity.trackInfoDescription = item.description;

			activity.showingTrackInfo = true;
			activity.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no pending item; it closes the dialog and
	 * shows a toast.
	 */
	final class NoItemRunnable implements Runnable
	{
		private Audio551369 activity;

		public NoItemRunnable(Audio551369 activity)
		{
			this.activity = activity;
		}

		@Override
		public void run()
		{
			activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
			Toast.makeText(activity, R.string.unable_to_get_track, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Plain holder passing the parsed tag values from the load callback into the posted UI
	 * runnable.
	 */
	final static class TrackInfo
	{
		public String title;
		public String artist;
		public String album;
		public String year;
	}

	/**
	 * Receives embedded tag data for file tracks. The title comes from the tag when present;
	 * otherwise the item title is split on " - ". Example: "Band - Song" gives artist "Band" and
	 * title "Song"; "A - B - C" gives artist "A" and title "B"; a title with no separator is kept
	 * whole and the tag artist is used.
	 */
	final class TrackInfoLoadListener implements TrackInfoLoader.ILoadListener
	{
		private Audio551369 activity;
		private String title;
		private String uri;
		private String description;

		public TrackInfoLoadListener(Audio551369 activity, AudioItem item)
		{
			this.activity = activity;
			this.title = item.title;
			this.uri = item.url;
			this.description = item.description;
		}

		@Override
		public void onLoadFinished(TrackInfoLoader loader)
		{
			// Results for the url remembered in lastBadHtml are dropped.
			if (isDifferentHtml(uri))
			{
				Id3Metadata id3 = loader.getId3Metadata();

				TrackInfo info = new TrackInfo();
				info.title = id3.getTitle();
				if (info.title == null || info.title.length() == 0)
				{
					info.title = title;

					//
					// Split "artist - title" names
					//
					String[] titleParts = info.title.split(" - ");
					if (titleParts.length >= 2)
					{
						info.artist = titleParts[0].trim();
						info.title = titleParts[1].trim();
					}
					else
					{
						info.artist = id3.getArtist();
					}
				}
				else
				{
					info.artist = id3.getArtist();
				}
				info.album = id3.getAlbum();
				info.year = id3.getYear();

				activity.currentTask = null;
				// The dialog work is posted to the main-thread handler so it runs on the UI thread
				// whatever thread delivers this callback.
				if (handler != null)
				{
					final Runnable postExec = new Runnable()
					{
						public void run()
						{
							activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
							activity.trackInfoTitle = info.title;
							activity.trackInfoArtist = info.artist;
							activity.trackInfoAlbum = info.album;
							activity.trackInfoYear = info.year;
							activity.trackInfoShoutcast = "";
							activity.trackInfoDescription = description;

							// When no tag value survived, the title slot shows the no_embedded
							// text instead of an empty dialog.
							if ((info.title == null || info.title.length() == 0)
							&& (info.artist == null || info.artist.length() == 0)
							&& (info.album == null || info.album.length() == 0)
							&& (info.year == null || info.year.length() == 0))
							{
								activity.trackInfoTitle = getString(R.string.track_info_no_embedded);
							}
							activity.showingTrackInfo = true;
							activity.showDialog(DIALOG_TRACK_INFO);
						}
					};
					handler.post(postExec);
				}
			}
		}

	}

	/**
	 * Fills and opens the info dialog for a live-stream result. The request fields are cleared at
	 * once, and the dialog swap is posted to the handler, with the scroll offset reset to the top
	 * for the new content.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		currentTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentHtml(item.url);
				}
			});
		}
	}

	/**
	 * Turns stream metadata into dialog text. Only the shared TrackMetadata.empty() instance
	 * counts as no data, since the check is by reference. Example: item "Radio X" with song "Tune"
	 * gives "Radio X", a blank line, then "Tune"; the stream panel lists status, current and
	 * unique listeners, peak, max and bitrate on separate lines. Without data the url goes into
	 * lastBadHtml. Artist, album and year are always blank, so onPrepareDialog hides those
	 * sections.
	 */
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		if (metadata != null && metadata != TrackMetadata.empty())
		{
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(metadata.online != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			lastBadHtml = item.url;
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isDifferentHtml(String uri)
	{
		return (uri != null) ? !uri.equals(lastBadHtml) : false;
	}

	/**
	 * The inflated body of the info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Dialog contents; they survive recreation through the instance state, and a null or empty
	 * value hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched; also saved in instance state so a rotation restarts the
	 * request.
	 */
	AudioItem pendingItem;

	/**
	 * Managed dialogs are created once per id and then reused, so per-request content is applied
	 * in onPrepareDialog, not here.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// OK and cancel both clear showingTrackInfo, so a later recreation does
						// not count the dialog as open.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog with no running task leaves pendingItem
						// as it is.
						if (currentTask != null)
						{
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs every time a managed dialog is shown. For the info dialog it copies the trackInfo
	 * fields into the views; for the progress dialog it starts the loader that will later fill
	 * those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Each section below is hidden with its heading and divider when its value is null
				// or empty.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (title != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							title.setText(trackInfoTitle);
						}
						else
						{
							title.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artist != null)
						{
							artist.setText(trackInfoArtist);
							artist.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artist != null)
							artist.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (album != null)
						{
							album.setText(trackInfoAlbum);
							album.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (album != null)
							album.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (year != null)
						{
							year.setText(trackInfoYear);
							year.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (year != null)
							year.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcast != null)
						{
							shoutcast.setText(trackInfoShoutcast);
							shoutcast.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcast != null)
							shoutcast.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (description != null)
						{
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved offset is applied after the dialog lays out
								// its content.
								scrollView.post(
									new Runnable()
									{
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (description != null)
							description.setVisibility(View.GONE);
					}
					break;

				}
				break;

			case DIALOG_GETTING_TRACK_INFO:
				// Live items query the stream server; assets are read from the APK; any other url
				// goes to TrackInfoLoader.
				final AudioItem item = pendingItem;
				if (item != null)
				{
					if (item.source.isLive())
					{
						if (isDifferentHtml(item.url))
						{
							//
							// Query the stream server for its status
							//
							pendingItem = item;
							MetadataLoadListener listener = new MetadataLoadListener(this, item);
							final MetadataFetchTask task = new MetadataFetchTask(listener);
							currentTask = task;
							task.execute(new String[]{item.url});
						}
						else
						{
							// A stream known to return nothing skips the query and shows the
							// empty-metadata layout at once.
							showTrackInfo(item, TrackMetadata.empty());
						}
					}
					else
					{
						pendingItem = item;
						final TrackInfoLoadListener listener = new Audio551369.TrackInfoLoadListener(this, item);
						if (item.isAsset())
						{
							final AssetInfoLoader task = new AssetInfoLoader(listener);
							currentTask = task;
							try
							{
								//
								// Assets may live in the playlist's folder
								//
								String fileName = item.url;
								String dir = playlist.folder;
								if (dir != null && !"".equals(dir))
								{
									// Example: url "a.mp3" with folder "music" opens
									// "music/a.mp3"; a null or empty folder opens "a.mp3".
									fileName = dir + "/" + fileName;
								}

								AssetFileDescriptor afd = getAssets().openFd(fileName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								// An asset that cannot be opened still opens the info dialog,
								// through MetadataErrorRunnable, with the no-link text.
								e.printStackTrace();

								currentTask = null;
								pendingItem = null;

								if (handler != null)
								{
									final Runnable postExec = new MetadataErrorRunnable(this, item);
									handler.post(postExec);
								}
								return;
							}
						}
						else
						{
							final TrackInfoLoader task = new TrackInfoLoader(listener);
							currentTask = task;
							task.execute(new String[]{item.url});
						}
					}
				}
				else
				{
					// No pending item, as after a recreation with nothing in flight, closes the
					// dialog with a toast.
					if (handler != null)
					{
						final Runnable postExec = new NoItemRunnable(this);
						handler.post(postExec);
					}
				}
				break;
		}
	}

	/**
	 * Only the write-settings round trip is handled here. The outcome is read from
	 * canWriteSettings rather than resultCode; with the grant given, the request resumes at the
	 * storage step using the stored pair, otherwise the pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A null TelephonyManager counts as capable; PHONE_TYPE_NONE, as on devices without a radio,
	 * does not.
	 */
	private boolean isPhoneCapable()
	{
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return phoneManager == null ? true : (phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Hands one row to SetRingtoneService after checking, in order: external storage mounted, a
	 * list present, a valid row, a non-live source, and for ringtones a phone-capable device; each
	 * failed check shows its own toast. The service gets the item, the list folder and the
	 * RingtoneManager type, and SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
	 * broadcasts.
	 */
	private void setRingtone(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null)
				{
					if (!audioItem.source.isLive())
					{
						if (isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_ITEM", audioItem);
							setRingtoneIntent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into the label used in error toasts; callers pass only the
	 * three types, and anything else throws.
	 */
	private String getTypeLabel(int ringtoneType)
	{
		String ret;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				ret = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ret = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				ret = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return ret;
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
	 * Example: title "Song", artist "A", year "1999" and no album give "Song (A, 1999)". An album
	 * "B" alone gives "Song (B)". Without a title, the uri or an empty string is used. The uri is
	 * appended when showUrl allows it, and the result always goes through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String ret = "";

		if (item != null)
		{
			ret = item.title;
			if (ret != null && ret.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear)
				{
					ret += " (";
					if (hasArtist)
					{
						ret += artist;
						if (hasAlbum)
						{
							ret += ", " + album;
						}
						if (hasYear)
						{
							ret += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						ret += album;
						if (hasYear)
						{
							ret += ", " + year;
						}
					}
					else if (hasYear)
					{
						ret += year;
					}
					ret += ")";
				}

				if (item.showUrl())
				{
					if (ret.length() > 0)
					{
						ret += " ";
					}
					ret += item.url;
				}
			}
			else
			{
				// Untitled items fall back to the url; a null or empty url gives an empty string,
				// still wrapped by listening_to.
				ret = item.url;
				if (ret != null && ret.length() > 0)
				{
					ret = item.url;
				}
				else
				{
					ret = "";
				}
			}
		}
		ret = getString(R.string.listening_to, ret);

		return ret;
	}

	/**
	 * Handles every transport button. Previous and next drive the player only while it plays this
	 * list; otherwise they move the selection in the local list and redraw the rows without
	 * playing anything.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The list is handed over first so the index in the intent refers to this
					// list; with no list the index defaults to 0.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
					{
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceType.MANUAL);
					RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
					if (recyclerAdapter != null)
					{
						recyclerAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between the two modes; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, each step with its toast.
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.PlaylistMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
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
			}
		}
	}

	/**
	 * Turns player broadcasts into UI changes for the seek bar, times, title, buttons and rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				//
				// Broadcasts about another playlist are ignored
				//
				return;
			}

			if ("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.STATE");
				int playerType = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is null or not a State name.
				AudioService.State playerState = AudioService.State.valueOf(state);
				switch (playerState)
				{
					// Preparing shows the new title and the pause button and rewinds the seek bar
					// to 0:00.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updatePlaybackUi();

						updatePlayPauseButtons(true);

						stopBlinking();
						break;

					// Paused blinks the elapsed time; every other state stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);

						startBlinking();
						break;

					case Stopped:
						resetSeekBar();

						updatePlayPauseButtons(false);

						stopBlinking();

						// After a stop the title is blanked unless it already shows the no_track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
				}

				// Rows are redrawn after every state change so the playing marker follows the
				// player.
				RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
				if (recyclerAdapter != null)
				{
					recyclerAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The position is shown only while the seek bar is bound; otherwise the update
					// is dropped.
					int position = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.NOW_PLAYING_TEXT");
				// With the player stopped, a new title replaces the current text only when that
				// text is null or no_track; otherwise the title is blanked. An empty or absent
				// title shows no_track.
				if (title != null && title.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							title = "";
						}
					}
				}
				else
				{
					title = getString(R.string.no_track);
				}
				setTrackTitle(title);
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.pelvevan.vallen.senorita.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * The list this screen shows; it can be replaced by the player's instance in
	 * onServiceConnected and by each list the manager loads or expands.
	 */
	private Playlist playlist;
	private Audio551369.CacheSyncTask cacheSyncTask;
	private CacheObserver cacheTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	int accentColor = -1;
	private LocalBroadcastManager broadcastManager;
	private String statusText;
	/**
	 * -1 in both means no permission request is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * serviceBound is set by the connection callback; serviceBinding marks a bind asked for but
	 * not yet connected. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Reconciles each track's cache entry with the offline preference and the files on disk, and
	 * marks the playing track, in the background. It returns true when anything changed, so
	 * onPostExecute redraws rows only then. Without a player only the flag and downloaded-state
	 * step runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio551369 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean retVal = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean keepFileCache = CachePreferences.isOfflineEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean thisPlaylistLoaded = activity.playlist.sameTracks(activity.audioService.getPlaylist());
					AudioItem currentlyPlayingTrack = thisPlaylistLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null)
						{
							String uri = trackInfo.url;
							boolean isCurrentItem = trackInfo.isSameTrack(currentlyPlayingTrack);

							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem item = activity.cacheService.getCacheItem(uri);
								// Flagged entries stay flagged only while offline keeping is on
								// and the file still exists. An unflagged DOWNLOADED entry is
								// flagged if both hold, otherwise reset to NONE. Example: offline
								// on and file present flags it; offline off resets it to NONE.
								if (item.flagged)
								{
									if (!(keepFileCache && isFileCached(item.fileName)))
									{
										activity.cacheService.setFlagged(uri, false);
										retVal = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									if (keepFileCache && isFileCached(item.fileName))
									{
										activity.cacheService.setFlagged(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									retVal = true;
								}
								// The status read before any update above decides the next step.
								CacheItem.Status cacheStatus = item.status;

								// Queued entries start downloading when auto-download is on; an
								// entry still marked playing or streaming that is not the player's
								// current track on this list is set to STOPPED.
								if (autoDownload && cacheStatus == CacheItem.Status.QUEUED)
								{
									if (trackInfo.isDownloadable() && !trackInfo.source.isLive())
									{
										activity.cacheService.download(trackInfo.url);
									}
								}
								else if (cacheStatus == CacheItem.Status.PLAYING ||
										cacheStatus == CacheItem.Status.STREAMING)
								{
									if (!thisPlaylistLoaded || !isCurrentItem)
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										retVal = true;
									}
								}
							}

							// The player's current track gets STREAMING, PLAYING or PAUSED from
							// the live player state, whether or not it had a cache entry before.
							if (thisPlaylistLoaded && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									retVal = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									retVal = true;
								}
							}
						}
					}
				}
				else
				{
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++)
					{
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null)
						{
							String uri = trackInfo.url;

							if (activity.cacheService.hasEntry(uri))
							{
								CacheItem item = activity.cacheService.getCacheItem(uri);
								if (item.flagged)
								{
									if (!(keepFileCache && isFileCached(item.fileName)))
									{
										activity.cacheService.setFlagged(uri, false);
										retVal = true;
									}
								}
								else if (item.status == CacheItem.Status.DOWNLOADED)
								{
									if (keepFileCache && isFileCached(item.fileName))
									{
										activity.cacheService.setFlagged(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									retVal = true;
								}
							}
						}
					}
				}
			}

			return new Boolean(retVal);
		}

		/**
		 * Resolves a cache file name through the cache service; a null or empty name, or no
		 * service, counts as not cached.
		 */
		private boolean isFileCached(String path)
		{
			boolean retVal = false;

			if ((activity.cacheService != null) &&
				path != null &&
				path.length() > 0)
			{
				File file = new File(activity.cacheService.getPath(path));
				retVal = file.exists();
			}

			return retVal;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * A cancelled task, as after onStop, skips the redraw.
		 */
		@Override
		protected final void onPostExecute(Object o)
		{
			Boolean result = (Boolean)o;
			if (!isCancelled() && result.booleanValue())
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter recyclerAdapter = activity.recyclerView.getAdapter();
					if (recyclerAdapter != null)
					{
						recyclerAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Keeps the player and the local list in step when the service binds. A player with no tracks
	 * takes this list; a player on the same tracks is adopted, so both share one instance and its
	 * current index; a player on another list is left alone. A pending AutoPlayTrack request is
	 * played here, then the indicators are set from the stored modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// Later steps check audioService for null before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null)
			{
				if (isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
				{
					// A player paused on this list shows the blinking elapsed time straight away.
					startBlinking();
				}
			}

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
				}
				else if (playlist.sameTracks(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setStartPlaying(false);
					PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (recyclerAdapter != null)
					{
						recyclerAdapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getPlaylistMode());

			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// audioService keeps its last value; only the bound flag changes.
			serviceBound = false;
		}
	};

	/**
	 * Request code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Switches the bound cache to the shared audio_cache.dat, passes this screen's own cache file
	 * to mergeAndDeleteCache, and only then starts the sync task so it reads the resulting
	 * entries. onStop cancels the task.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;

			cacheService.changeCache("audio_cache.dat");

			cacheService.mergeAndDeleteCache
			(
				"Audio551369_cache.dat"
			);
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio551369.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheTask = null;
		}
	};

	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private Toast toast = null;
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean blinkState = false;
	/**
	 * Created during construction on the main thread, so posted runnables run there; the
	 * track-info callbacks use it for all dialog work.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row to play once list and player are ready, or -1; set from the launching intent on a fresh
	 * start.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Updates the seek bar and elapsed time once a second while the player is playing,
	 * rescheduling itself through the seek bar; it stops when playback stops or when the seek bar
	 * or player reference is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// -1 means the player has no position yet, shown as 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					boolean keepRefreshing = audioService.isPlaying();
					if (keepRefreshing)
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * SHUFFLE is tinted primaryColor and keeps the current drawable; any other mode resets the
	 * shuffle drawable and tints it secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.PlaylistMode playlistMode)
	{
		ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null)
		{
			switch (playlistMode)
			{
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end up tinted
	 * primaryColor, OFF and anything else secondaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null)
		{
			switch (repeatMode)
			{
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int color = ThemeUtils.getColorAttr(this, R.attr.colorPrimary);
					indicatorRepeat.setColorFilter(color);
					indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message)
	{
		// Null or empty messages show nothing.
		if (message != null && message.length() > 0)
		{
			//
			// Reuse one toast so quick toggles replace the previous message
			//
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and cached; the same holds for the elapsed-time view
	 * below.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// A playing player only counts when it is on this list; exactly one of play and pause is
		// visible afterwards.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Takes results from this screen's playlist manager. LOADED and EXPANDED both replace the
	 * local list with the manager's current one, reapply the stored modes, line the player up with
	 * it and redraw; NOT_LOADED falls back to an expansion, and an expansion error stops the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the list is replaced, against the old list: true when the player
				// has no list or the same tracks, so it may take the new one.
				boolean serviceIsPlayingTheList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameTracks(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio551369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistMode = playlistMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is written straight back with the reapplied modes.
					savePlaylist();
					if (serviceIsPlayingTheList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list, so the list is rebuilt from resources.
				expandPlaylist();
			}
			else if ("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean serviceIsPlayingTheList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().sameTracks(playlist)));
				Playlist.RepeatMode mode = getRepeatMode();
				Playlist.PlaylistMode playlistMode = getPlaylistMode();
				Playlist newPlaylist = Audio551369_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = mode;
					playlist.playlistMode = playlistMode;
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(getPlaylistMode());
					updateRepeatIcon(getRepeatMode());
					if (serviceIsPlayingTheList)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The expansion path skips savePlaylist because expandPlaylist asked the manager
				// to save after expanding.
				stopRefreshAnimation();
			}
			else if ("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws if the status is not a PlaylistStatus name; only
					// ERROR_EXPANDING changes the UI.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}

		/**
		 * Moves the player onto the new list while keeping its track selected. Called after the
		 * field was set to newPlaylist, so matches compares the player's list with the new one.
		 * Lists that match are handed over with the player's state copied in; lists with the same
		 * tracks also get the index of the playing item; any other list returns and leaves the
		 * player untouched.
		 */
		private void applyLoadedPlaylist(Playlist newPlaylist)
		{
			if (audioService != null && newPlaylist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					Playlist.prepare();
					if (!servicePlaylist.matches(playlist))
					{
						if (servicePlaylist.sameTracks(newPlaylist))
						{
							//
							// Keep the track the service is playing selected in the new playlist
							//
							int trackIndex = servicePlaylist.getCurrentIndex();
							// The player's index is trusted only if it still points at the playing
							// item; otherwise the item is found in the new list by indexOf, then
							// by indexOfUrl. Example: player index 3 holding another item, with
							// the playing item at 5 in the new list, selects 5.
							if (trackIndex == -1 ||
								!AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
							{
								AudioItem item = audioService.getCurrentItem();
								if (item != null)
								{
									trackIndex = newPlaylist.indexOf(item);
									if (trackIndex == -1)
									{
										trackIndex = newPlaylist.indexOfUrl(item.url);
									}
								}
								else
								{
									trackIndex = -1;
								}
							}
							if (newPlaylist.isValidIndex(trackIndex))
							{
								newPlaylist.setCurrentIndex(trackIndex);
							}
						}
						else
						{
							return;
						}
					}
					newPlaylist.state = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Asks the manager to read the saved JSON list; maxage is passed through as a limit in
	 * milliseconds, and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxage)
	{
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.action.LOAD", null, this,
				Audio551369_PlaylistManager.class);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551369_playlist.json");
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
		startService(intent);
	}

	/**
	 * The intent carries only the file name, so the list is handed to the manager through
	 * setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551369.PlaylistManager.action.SAVE", null, this,
				Audio551369_PlaylistManager.class);
		intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551369_playlist.json");
		Audio551369_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Syncs the seek bar, times, title and buttons with the player. The seek bar is looked up on
	 * every call because onStop clears it; without a seek bar in the layout nothing is updated.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
		{
			return;
		}

		if (audioService == null || !isPlayingThisPlaylist())
		{
			//
			// Nothing from this playlist is playing
			//
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
			if (recyclerAdapter != null)
			{
				recyclerAdapter.notifyDataSetChanged();
			}
			return;
		}

		seekBar.setEnabled(true);
		if (audioService.hasTrack())
		{
			seekBar.setMax(audioService.getDuration());

			// The title is replaced only when none is shown or it reads no_track, so text set by a
			// broadcast, such as an error, stays.
			if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
			{
				setTrackTitle(audioService.getNowPlayingText());
			}

			int position = audioService.getPosition();
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int duration = audioService.getDuration();
			if (duration != -1)
			{
				setTotalTimeText(TimeFormatter.format(duration));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			boolean keepRefreshing = audioService.isPlaying();
			// Starts the once-a-second progress updates only while playing.
			if (keepRefreshing)
			{
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		else
		{
			seekBar.setProgress(0);
		}

		// A new listener is attached on every update; only user drags seek, and only when the
		// player is on this list, while the elapsed time follows the thumb either way.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser && audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						audioService.seekTo(progress);
					}
					setCurrentTimeText(TimeFormatter.format(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * statusText records what the title shows; it is saved with the instance state and compared
	 * with no_track by several callers.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	//
	// Toggles the elapsed time on and off while playback is paused
	//
	private BlinkHelper blinker = new BlinkHelper(new Runnable() {
		// Each call flips the elapsed time between visible and invisible; BlinkHelper decides how
		// often it is called. Nothing happens before the time view has been looked up.
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Does nothing until currentTimeView has been looked up; otherwise the blinker stops and the
	 * time is left visible.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * If the menu is not built yet, the request is kept in refreshPending and onCreateOptionsMenu
	 * starts the spinner later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		} else {
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * True for expandable lists; keeps the refresh item in the menu and is saved with the instance
	 * state.
	 */
	private boolean needRefresh;
	/**
	 * True while the info dialog is open; saved so a recreated screen knows to restore its scroll
	 * offset.
	 */
	boolean showingTrackInfo;
	private boolean refreshPending;
}
