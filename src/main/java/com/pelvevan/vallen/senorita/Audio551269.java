/*
 * Runs a playlist screen: it shows audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps per-track download state in step with a bound AudioCacheService. A
 * playlist is either built straight from resource arrays or, when those arrays describe an
 * expandable list, loaded or expanded by the Audio551269_PlaylistManager service. That service's
 * results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services
 * and registers the three receivers, and onStop releases them again, so service calls depend on
 * the connection callbacks having stored audioService or cacheService. Row context menus lead to
 * track info dialogs, sharing and cache actions, and to a ringtone flow that asks for
 * write-settings access, then storage permission, before SetRingtoneService is started.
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

/**
 * Acts as its own click listener for the control buttons and as the row-click and context-menu
 * listener passed to PlaylistAdapter, so button presses, row clicks and row menus all come back to
 * methods of this class.
 */
public class Audio551269 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Context menu group IDs (also used as permission request codes for the ringtone items):
    private static final int MENU_ITEM_SET_RINGTONE = 1;
    private static final int MENU_ITEM_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_ITEM_SET_ALARM_SOUND = 3;
    private static final int MENU_ITEM_SHARE = 4;
    /**
     * In a context menu item the group ID carries one of these actions while the item ID carries
     * the playlist index, which is how onContextItemSelected recovers both from a single MenuItem.
     */
    private static final int MENU_ITEM_TRACK_INFO = 6;
    private static final int MENU_ITEM_CACHE_AND_PLAY = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_CANCEL = 13;
    private static final int MENU_ITEM_PLAY = 14;
    private static final int MENU_ITEM_RESUME = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_SEEK_TO_START = 18;
    private static final int MENU_ITEM_DELETE = 19;

    // Dialog IDs:
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog shown while metadata for trackInfoItem is fetched; a finished fetch replaces
     * it with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_MEDIA_METADATA = 3;

    /**
     * Request code for the system write-settings screen opened with startActivityForResult; it is
     * kept apart from 1 to 3, which arrive in onRequestPermissionsResult instead of
     * onActivityResult.
     */
    private static final int REQUEST_SET_WRITE_SETTINGS_PERMISSION = 50;

    // Ringtone types passed to SetRingtoneService:
    private static final int RINGTONE_TYPE_RINGTONE = RingtoneManager.TYPE_RINGTONE;
    /**
     * These copy RingtoneManager's compile-time constants so they can serve as case labels in
     * getRingtoneTypeName and as the RINGTONE_TYPE extra sent to SetRingtoneService.
     */
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = RingtoneManager.TYPE_NOTIFICATION;
    private static final int RINGTONE_TYPE_ALARM_SOUND = RingtoneManager.TYPE_ALARM;

    private static boolean isEnabled = true;

    // This activity's parent reachability helper:
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
    /**
     * Each flag decides both whether its entry is added to the row context menu and whether the
     * matching action in onContextItemSelected does anything.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Toolbar swatch colour last reported by onToolbarSwatchReady, used as the background of the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide when the title may be
     * replaced.
     */
    private String statusText;
    /**
     * Filled in playerConnection.onServiceConnected and cleared in onDestroy; while it is null,
     * the play, pause and stop commands in this class do nothing.
     */
    private AudioService audioService;
    /**
     * Receivers are non-null exactly while registered: onStart creates and registers them, and
     * onStop unregisters them and sets them back to null so the next onStart registers fresh ones.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Audio551269.SetRingtoneReceiver setRingtoneReceiver;
    private Audio551269.PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cache service reference from cacheConnection; when it is null, the download and delete
     * actions fall back to sending intents through startService.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheObserver cacheObserver;

    /**
     * Started afresh each time the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private Audio551269.CacheStatusTask cacheStatusTask;

    // View to hold track info when track info dialog is shown:
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState stores it while the dialog is
     * showing, onPrepareDialog reapplies it, and each newly loaded track info resets it to 0.
     */
    int trackInfoScrollY;

    // Track info title:
    String trackInfoTitle;

    // Track info album:
    String trackInfoAlbum;

    // Track info artist:
    String trackInfoArtist;

    // Track info year:
    String trackInfoYear;

    // Track info ShoutCast:
    String trackInfoShoutcast;

    // Track info description:
    String trackInfoDescription;

    // Item whose track info is being fetched:
    AudioItem trackInfoItem;

    // Metadata task:
    MetadataTask metadataTask;

    /**
     * URL of a live stream whose metadata came back empty. hasNewHtml compares against it, so that
     * stream's track info is shown from the item alone instead of being fetched again. It survives
     * recreation under the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand. It picks that path in onCreate and gates the save in onStop and the reload in
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first track plays as soon as both a playlist and the service are available, in
     * refreshPlaylistView or onServiceConnected, and the flag is then cleared.
     */
    private boolean autoPlayPending;

    // flag set to true in onRetainCustomNonConfigurationInstance() and reset in onPause()
    private boolean configChanging;

    /**
     * Accent colour passed to AppUtils.getAppLabel when the share text falls back to the app
     * label.
     */
    int accentColor = -1;

    protected RecyclerView playlistView;
    /**
     * Its first fully visible row is stored as "listIndex" in savePlaybackState and scrolled back
     * to in refreshPlaylistView.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu exists and when no refresh
     * action is wanted; while it is null, startRefreshAnimation records its request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    // Set to true if we should start the refresh animation as soon as the
    // refresh action is ready for use:
    private boolean startProgressWhenReady;

    // Set to true if the refresh action should be shown in the options menu:
    private boolean needRefreshAction;

    // Pending ringtone request, kept while waiting for a permission:
    private int pendingType = -1;

    /**
     * Together with pendingType, -1 means no ringtone request is waiting. Both are set before any
     * permission prompt and cleared when the user declines or cancels, or when the request
     * completes.
     */
    private int pendingTrackIndex = -1;

    /**
     * Player type from PodcastPreferences, read again on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Set to true if track info dialog is being shown:
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows and saves. It may be swapped for the instance held by
     * AudioService or for the one the playlist manager loads or expands.
     */
    private Playlist playlist;

    /**
     * A single Toast is reused by showMessage, so a new message replaces the text of the one on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    private int foregroundColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding marks a bind request in flight and serviceBound a live connection. onStart
     * binds only when both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Views are looked up lazily and cached; seekBar and titleView are dropped in onStop, so later
     * calls look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareMenuVisible = true;
    private TextView titleView;
    /**
     * Flips on every blink tick, so the current time alternates between shown and hidden while
     * paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it from fetch callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, or -1 when there is
     * none. It is reset to -1 once refreshPlaylistView or onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;

    // convenience helper to get a standard local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Parent reachability is delegated to the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }
    // return the class names of the parent activity
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Screen title string used as this screen's name for analytics.
        return getString(R.string.Audio551269_activity_title);
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must provide the recycler id, since onCreate uses that view
        // without a null check; the music_controls stub is optional.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio551269_activity_title);

        // Inflate music controls:
        ViewStub view = (ViewStub) findViewById(R.id.music_controls);
        // The controls stub may be missing from the layout; when present, it is replaced by the
        // music_controls layout.
        if(view != null) {
            view.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps whatever id the music_controls layout gives it
            // rather than taking a new id from the stub.
            view.setInflatedId(View.NO_ID);
            if(view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }

        // The fields are filled only if still null; setPlayButtonsVisible uses the same lazy
        // lookup later.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Each control found is wired to this activity, and onClick dispatches on the view id.
        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if(buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if(buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if(buttonView != null) {
            buttonView.setOnClickListener(this);
        }

        // Find playlist UI.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // Set recycler view to have a fixed size:
        playlistView.setHasFixedSize(true);

        // Plain vertical list manager; refreshPlaylistView and savePlaybackState restore and read
        // its position.
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 means the accent colour has not been looked up yet.
        if(accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // Recall state from the bundle (if available)
        boolean showTrackInfo = false;
        // The keys read here must match those written in onSaveInstanceState, including the
        // "LastBad7Html" spelling.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a metadata fetch was running when state was saved;
            // showTrackInfo remembers that, so the saved playlist is accepted at any age below.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            showTrackInfo = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Defaults to 0 because onSaveInstanceState writes this key only while the track info
            // dialog was showing.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle puts the saved text back on screen and stores it in statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If an intent wants us to start playing a track, remember the track index (on a fresh
        // start only, so a recreated screen does not start it again).
        Intent intent = getIntent();
        if(intent != null && savedInstanceState == null) {
            // -1 when the extra is absent, meaning no auto play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; refreshPlaylistView and onServiceConnected act on it only while
        // it is true.
        autoPlayPending = false;

        // When the manager is idle, this screen starts its own load or build; when it is busy, the
        // else branch below waits for its broadcast instead.
        if(!Audio551269_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine whether this is an expandable playlist:
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio551269_track_types,
                    R.array.Audio551269_track_files);
            // Expandable playlists arrive from the manager asynchronously. Until PLAYLIST_LOADED,
            // or PLAYLIST_NOT_LOADED followed by an expansion, playlist stays null and the list is
            // empty. The other age limit used here is one day.
            if(playlistExpandable) {
                // Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when
                // this is false.
                needRefreshAction = true;

                // Load the saved playlist (accept any age while track info is involved,
                // otherwise at most one day old):
                loadPlaylist(((showingTrackInfo || showTrackInfo) ?
                        0L : DateUtils.DAY_IN_MILLIS));
            }
            else {
                // Build the playlist from the resources:
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same path, update mode, shuffle and repeat modes, and id as the template in
                // expandPlaylist, so both routes build playlists with matching settings.
                builder.path = "Audio551269/playlist_993712_245788_551269";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
                        R.array.Audio551269_track_files, R.array.Audio551269_track_titles,
                        R.array.Audio551269_track_descriptions, R.array.Audio551269_track_types );
                resourceBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                // Shuffle and repeat modes come from the audio preferences, so a choice made in an
                // earlier session carries over.
                resourceBuilder.playlistMode = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.playlistId = getClass().getName();
                playlist = resourceBuilder.build();

                // With playlist set, this attaches the adapter, restores the scroll row and may
                // start auto play.
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here; after recreation it was
            // already restored from the bundle.
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio551269_track_types, R.array.Audio551269_track_files);
            }
            // Animate the refresh button, if we are still expanding:
            if(Audio551269_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Recorded once here from the default display; rotation keeps -1 when no display is
        // returned.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Remember the current display rotation:
        if(display != null)
            rotation = display.getRotation();

        // -1 asks applyColors to derive the colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Derives the control colours and applies them. foregroundColor paints play, pause, prev, next
     * and the time and title texts. tintColor, a blend of the toolbar background with the
     * foreground, paints the shuffle and repeat indicators in their inactive state. Passing -1
     * takes the foreground from the toolbar theme; any other value is used as given.
     */
    private void applyColors(int color) {
        if(color == -1) {
            int colorThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // A zero theme id leaves foregroundColor at its current value.
            if(colorThemeResourceId != 0)
                foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getBackgroundColor(this, colorThemeResourceId));
        }
        else {
            foregroundColor = color;
        }
        // Without a toolbar theme, the indicators use the foreground colour unchanged.
        tintColor = foregroundColor;
        int colorThemeResourceId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(colorThemeResourceId != 0) {
            int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(this, colorThemeResourceId);
            tintColor = ThemeUtils.blend(toolbarBackgroundColor, foregroundColor);
        }
        // SRC_IN keeps each icon's shape from its own alpha and replaces its colour with the
        // filter colour.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if(buttonView != null)
            buttonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        buttonView = (ImageView) findViewById(R.id.pause);
        if(buttonView != null)
            buttonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(foregroundColor);

        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(foregroundColor);

        buttonView = (ImageView) findViewById(R.id.prev);
        if(buttonView != null)
            buttonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView) findViewById(R.id.next);
        if(buttonView != null)
            buttonView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);

        // The indicators start in the dimmer tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the foreground colour when a mode is on.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(buttonView != null)
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if(buttonView != null)
            buttonView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(foregroundColor);
    }

    /**
     * Callback to inform this activity that a swatch has been applied
     *
     * @param toolbarColor
     * @param foregroundColor
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int foregroundColor) {
        // -1 means no toolbar color, and the controls background is then left unchanged.
        // foregroundColor is the foreground color, and -1 falls back to the theme.
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls layout is found by the music_controls id, so the background applies
            // only if the inflated controls carry that id.
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(this.toolbarColor);
        }
        applyColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds "audio_event": "Audio" is lowercased to "audio" and "_event" is appended.
     */
    private static String buildEventName() {
        String eventName = "Audio".toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a player type changed elsewhere is picked up when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service:
        if(!serviceBound && !serviceBinding) {
            // Record that a bind is under way so we don't try again:
            serviceBinding = true;

            // Binding with BIND_AUTO_CREATE creates AudioService if needed; the connection result
            // arrives in playerConnection, which stores audioService and sets serviceBound.
            Intent intent = new Intent("com.pelvevan.vallen.senorita.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start with no guard, and onStop unbinds it with
        // none, so these two calls must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Register audio service receivers:
        if(audioServiceReceiver == null) {
            // These actions must match the strings that AudioServiceReceiver.onReceive compares
            // against.
            IntentFilter intentFilter = new IntentFilter("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio551269.AudioServiceReceiver();

            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if(setRingtoneReceiver == null) {
            // Results of ringtone requests made through setRingtoneFor.
            IntentFilter intentFilter = new IntentFilter("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio551269.SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register playlist manager receivers:
        if(playlistManagerReceiver == null) {
            // The five manager outcomes handled by PlaylistManagerReceiver.
            IntentFilter intentFilter = new IntentFilter("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio551269.PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // On a first start audioService is still null here, so the controls show the stopped state
        // until playerConnection calls this again after connecting.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Check whether the playlist manager finished work while we were stopped:
        if(playlistExpandable) {
            AdHelper.resume();

            // Get current playlist manager status:
            PlaylistStatus status = Audio551269_PlaylistManager.getStatus(this);
            // A finished expansion is requested again so its result arrives while our receiver is
            // registered. A saved playlist is reloaded only if it is at most one day old. Any other
            // status leaves the current playlist as it is.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onPause() {
        super.onPause();

        // The scroll row and current track are stored on every pause, so refreshPlaylistView can
        // return to the same row later.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it:
        if(playlistExpandable && !Audio551269_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache pass checks isCancelled between items, so cancelling here ends it early.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // The guard matters because unbindService throws IllegalArgumentException for a connection
        // that was never bound.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = serviceBinding = false;
        }
        // No guard here, because onStart binds the cache connection unconditionally.
        unbindService(cacheConnection);
        cacheServiceBound = false;

        // Unregister receiver for listening to the AudioService broadcast events:
        if(audioServiceReceiver != null) {
            // Each receiver is set back to null after unregistering, so onStart knows to register
            // a new one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister receiver for listening to the PlaylistManager broadcast events:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear view references (no longer valid)
        titleView = null;
        // Views are forgotten so later helpers look them up again; a null titleView also makes
        // updatePlaybackUi refresh the title from the service.
        seekBar = null;

        // Stop refresh animations:
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        // Cancel the metadata or track info download, if one is in progress:
        if(metadataTask != null) {
            // A fetch still running is cancelled, and its item is dropped before the activity goes
            // away.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;

        // Release audio service:
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is pending; a missing key restores as null, which onCreate
        // reads as no pending fetch.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The key spelling must match the one read in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the dialog is showing and its view exists;
        // otherwise onCreate falls back to 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView_ = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView_ != null) {
                trackInfoScrollY = scrollView_.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        // All custom state is read back in onCreate; this override only runs the default restore.
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays and then save it
     * to "Audio551269_playlist.json", the same file that loadPlaylist and savePlaylist use. The
     * outcome arrives as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the
     * refresh animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio551269_PlaylistManager.class);

        // Pass the playlist template (with the current modes) to the playlist manager:
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio551269/playlist_993712_245788_551269";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.playlistId = getClass().getName();
        // The template with the current shuffle and repeat modes is stored through the static
        // setter before startService sends the request.
        Audio551269_PlaylistManager.setCurrentPlaylist(builder.build());

        // Resource ids rather than arrays travel in the intent; they are the same four arrays used
        // to build the non-expandable playlist in onCreate.
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio551269_track_files);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio551269_track_titles);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio551269_track_descriptions);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio551269_track_types);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME",
                "Audio551269_playlist.json");
        // The PLAYLIST_EXPANDED handler does not call savePlaylist; with this flag, the manager is
        // asked to save the result after expanding.
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Attaches or updates the adapter with the current playlist, scrolls to the saved row, and
     * then settles any pending auto play. With autoPlayTrack set, the track plays only if the
     * service is stopped or paused on a different list, and the request is dropped either way.
     * Example: autoPlayTrack 3 while the service is paused on these same tracks leaves playback
     * alone and resets autoPlayTrack to -1.
     */
    private void refreshPlaylistView() {
        if(playlistView == null)
            return;

        // Update playlist view to use new playlist:
        if(playlistView.getAdapter() == null) {
            // The activity serves as context, row-click listener and context-menu listener, with
            // audio_list_row_audio551269 as the row layout.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio551269);

            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get saved start position in playlist:
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            // Defaults to row 0 when nothing has been saved yet.
            int index = settings.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Start any pending auto play:
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.sameTracks(audioService.getPlaylist());
                // A playing service, or one paused on these same tracks, is left alone so it keeps
                // its position.
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no explicit track and no pending request, there is nothing to start.
                if(!autoPlayPending)
                    return;
                boolean playingCurrentPlaylist = playlist.sameTracks(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    // Called when playlist item is clicked
    @Override
    public final void onPlaylistItemClick(int arrayIndex) {
        int which = arrayIndex;

        // Negative indexes are ignored.
        if (which < 0) {
            return;
        }
        playTrack(which);
        Audio551269.buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * which is a playlist index. The service receives our playlist with start index 0 and
     * start-playing off, so the track starts at its beginning rather than at a stored position.
     */
    private void playTrack(int which) {
        // Make the selected track the current track:
        if (playlist != null) {
            // The current index is moved first, so savePlaybackState and local prev/next work from
            // the chosen track.
            playlist.setCurrentIndex(which);
        }
        AudioItem item;
        // The item comes from the adapter; nothing happens when no adapter is attached or it
        // returns no item for this index.
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        if(adapter != null)
            item = adapter.getItem(which);
        else
            item = null;
        if(item != null) {
            // Without a connected service, the tap is dropped.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setStartPlaying(false);

                // don't actually start the stream here, but post an intent to do it.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // TRACK_INDEX tells the service which item to start. Because the command goes
                // through startService, playback continues after this activity unbinds in onStop.
                intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", which);
                startService(intent);

                // Clear title view member variable to force refresh of title:
                titleView = null;

                // Bind to service if not already:
                if (!serviceBound) {
                    // If the service is not bound yet, the play intent is also used to bind, and
                    // the connection callback refreshes the UI instead of updatePlaybackUi here.
                    serviceBinding = true;

                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                    return;
                }
                updatePlaybackUi();
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, kept apart from the
     * activity's own getPreferences store.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.pelvevan.vallen.senorita.AudioActivity", Context.MODE_PRIVATE);
    }

    // Update the repeat mode and repeat indicator
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToShow) {
        // The mode is applied to the service, to this playlist and to the indicator before being
        // saved, so all three agree.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);

        // Save repeat mode for next application start:
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously and returns only after the file is written.
                editor.commit();
            }
        }

        // Menu choices pass null, so only the indicator button shows a toast.
        if(messageToShow != null && messageToShow.length() > 0) {
            showMessage(messageToShow);
        }
    }

    /**
     * Turning shuffle on reshuffles our playlist every time. The service's list is reshuffled only
     * when we have no playlist, or when it is a different instance from ours.
     */
    private void setPlaylistMode(Playlist.PlaylistMode playlistMode, String messageToShow) {

        // Set mode and optionally shuffle the playlist:
        if(playlist != null) {
            playlist.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList;
        if(audioService != null)
            serviceList = audioService.getPlaylist();
        else
            serviceList = null;
        // The service's playlist gets the same mode even when it is a different list from ours.
        if(serviceList != null) {
            serviceList.playlistMode = playlistMode;
            if(playlistMode == Playlist.PlaylistMode.SHUFFLE){
                if (playlist != null) {
                    // Only shuffle the service list if it is not our playlist instance:
                    if (!serviceList.isSamePlaylist(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    // With no local playlist, the service list is the only one, so it is shuffled
                    // here.
                    serviceList.shuffle();
                }
            }

        }
        updateShuffleIndicator(playlistMode);

        // Save playlist mode for next application start:
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        // Show message if requested:
        if(messageToShow != null && messageToShow.length() > 0) {
            showMessage(messageToShow);
        }
    }

    /**
     * Returns the saved repeat mode, defaulting to OFF when nothing was stored; for example, a
     * first run with no REPEAT_MODE key yields OFF. The playlist and service are consulted only
     * when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // Load repeat mode from settings:
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode playlistMode = null;

        // Load playlist mode from settings:
        SharedPreferences preferences = getAudioPreferences();
        if(preferences != null)
            playlistMode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        if(playlistMode == null) {
            if(playlist != null)
                playlistMode = playlist.playlistMode;
            else if(audioService != null)
                playlistMode = audioService.getPlaylistMode();
            else
                playlistMode = Playlist.PlaylistMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    private void savePlaybackState() {
        // Save the first visible item in the list:
        if(layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            // Example: with row 7 as the first fully visible row, listIndex becomes 7 and
            // refreshPlaylistView scrolls back to it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(index == -1)
                index = 0;

            // getPreferences is this activity's own store, separate from the getAudioPreferences file
            // that holds the shuffle and repeat modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);

                    if(playlist != null) {
                        // The playlist's state name and current index are saved only when a
                        // playlist exists; the scroll row is saved regardless.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Adjust share menu item if it is visible:
        if(shareMenuVisible) {
            // When sharing is visible, the share item is forced into the toolbar with the share
            // icon; otherwise it is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Enable or disable refresh action:
        if(needRefreshAction) {
            // The item is captured so startRefreshAnimation can reach it; a start requested before
            // the menu existed is applied here.
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Initialize checkbox for current shuffle mode:
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        if (shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if (sub != null) {
                Playlist.PlaylistMode playlistMode = getPlaylistMode();

                MenuItem checkableSubItem = sub.findItem(
                        playlistMode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkableSubItem != null)
                    checkableSubItem.setChecked(true);
            }
        }

        // Initialize checkbox for current repeat mode:
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                // ONE_TRACK checks single, ALL_TRACKS checks all, and anything else keeps the off
                // item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkableSubItem = sub.findItem(itemId);
                if (checkableSubItem != null)
                    checkableSubItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set consumed return true directly; the shuffle entries leave it false, so
        // their return value comes from super.onOptionsItemSelected.
        boolean consumed = false;
        switch (item.getItemId()) {
            // Shows the no_current_track message and does not move the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so the rebuilt list can return to it after
                // expansion.
                savePlaybackState();
                // Expand playlist:
                expandPlaylist();

                Audio551269.buildEventName();
                getActivityTitleForAnalytics();

                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat choices act only when a playlist exists; otherwise the selection is
                // passed on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.share:
                // Get share text.
                String shareText = "";
                // Share text comes first from the service's now-playing text plus the item
                // URL for web items, then from the current playlist item, and finally from the
                // app label.
                boolean hasTrack = audioService != null && audioService.hasTrack();
                // Example: if the service reports "Song A", the text becomes listening_to
                // formatted with "Song A", and a web item then adds a space and its URL. The
                // no_track text is not shared.
                if (hasTrack) {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&  !currentTrack.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, currentTrack);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showUrl()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without service playback, the current row of this playlist is described
                    // instead.
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                // If share text is blank, use the app label:
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppLabel(this, accentColor));
                }

                // Display share intent:
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                consumed = true;
                break;

            case R.id.stop:
                // Stop is sent as a service command even if the service is not playing this
                // playlist.
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;

            default:
                break;
        }

        // Anything not handled here gets a chance in the base class.
        if(consumed || super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    // Return true if the current playlist is the playing playlist:
    private boolean isPlayingCurrentPlaylist() {
        // False when either the service or this playlist is missing; otherwise the result of
        // sameTracks against the service's playlist.
        return audioService != null && playlist != null &&
                playlist.sameTracks(audioService.getPlaylist());
    }

    // PlaylistAdapter.ContextMenuListener: Create context menu for specified row
    @Override
    public final void onPlaylistContextMenu(ContextMenu menu, int arrayIndex) {
        int which = arrayIndex;
        // Rows whose index is invalid for the playlist get no entries at all.
        if(playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            if (item != null) {
                // Set title to item title:
                menu.setHeaderTitle(item.title);
                // The group is the action and the item id is the row index; with every order set
                // to 0, entries appear in the order they are added.
                menu.add(MENU_ITEM_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones can only be set on phones:
            if (ringtoneEnabled && isPhone())
                menu.add(MENU_ITEM_SET_RINGTONE, which, 0, R.string.audio_context_menu_ringtone);

            // Notification and alarm entries need no phone check, unlike the ringtone entry above.
            if (notificationEnabled)
                menu.add(MENU_ITEM_SET_NOTIFICATION_SOUND, which, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(MENU_ITEM_SET_ALARM_SOUND, which, 0,
                        R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_ITEM_SHARE, which, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row, so it is handled by the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        // Do appropriate action based on which menu item was clicked and index of element it was clicked on:
        int which = index;
        // The group id names the action, set when onPlaylistContextMenu added the entry.
        int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId) {
            case MENU_ITEM_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        selectedItem.source.isLive();
                        // Set trackInfoItem so that onPrepareDialog() can set up metadataTask:
                        trackInfoItem = selectedItem;
                        // The progress dialog stays up until onTrackInfoLoaded or the loader
                        // listener removes it.
                        showDialog(DIALOG_MEDIA_METADATA);
                    }
                }
                return true;
            }

            // Setting a sound takes up to three steps: write-settings access through the system
            // screen (resumed in onActivityResult), then the storage permission, then
            // setRingtoneFor. The notification and alarm cases follow the same path.
            case MENU_ITEM_SET_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(MENU_ITEM_SET_RINGTONE, which);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_SET_RINGTONE, which);
                }
                return true;

            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(MENU_ITEM_SET_NOTIFICATION_SOUND, which);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_SET_NOTIFICATION_SOUND, which);
                }
                return true;

            case MENU_ITEM_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings())
                        requestStoragePermissionAndSet(MENU_ITEM_SET_ALARM_SOUND, which);
                    else
                        requestWriteSettingsPermission(MENU_ITEM_SET_ALARM_SOUND, which);
                }
                return true;

            case MENU_ITEM_SHARE:
                // Share this item:
                if(! shareEnabled) {}
                else {
                    // A missing playlist or item shows an error toast, and nothing is shared.
                    if(playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            String listeningToText = getListeningToText(selectedItem);

                            // If there is no text, use the app label:
                            if (listeningToText.length() == 0) {
                                listeningToText = getString(R.string.listening_to,
                                        AppUtils.getAppLabel(this, accentColor));
                            }

                            // Post intent to share:
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }

                return true;

            // Play and resume both restart the row from position 0 through playTrack.
            case MENU_ITEM_PLAY:
                playTrack(which);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_ITEM_RESUME:
                playTrack(which);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;

            case MENU_ITEM_PAUSE:
                // Pause applies only when this row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(which)) {
                    // Make sure that we don't restart right where we were if we start playing
                    // this item again:
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);

                    // Don't actually pause the player here, but post an intent to do it.
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                return true;

            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null && isPlayingCurrentPlaylist() &&
                        playlist.isCurrentIndex(which)) {
                    // Make sure that we don't restart right where we were if we start playing this
                    // item again:
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);

                    // Don't actually stop the player here, but post an intent to do it.
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                return true;

            case MENU_ITEM_SEEK_TO_START:
                // Resets a row's stored position. A row that is playing is also sought to 0 in the
                // player; other rows only get their cache bookmark reset.
                if (audioService != null && playlist != null) {
                    boolean redrawNeeded = false;

                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(which), 0);
                        redrawNeeded = true;
                    }
                    // otherwise just reset the bookmark in the cache service.
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(which), 0);
                        redrawNeeded = true;
                    }

                    // The list is redrawn so the row shows its reset progress.
                    if (redrawNeeded) {
                        RecyclerView.Adapter oldAdapter = playlistView.getAdapter();
                        if(oldAdapter != null)
                            oldAdapter.notifyDataSetChanged();
                    }
                }
                return true;

            case MENU_ITEM_CACHE_AND_PLAY: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if(selectedItem != null) {
                        // Only downloadable, non-live items are cached; others are ignored without
                        // a message.
                        if(selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive()) {
                            PendingIntent autoplayIntent;
                            // PendingIntent identity ignores extras, so distinct request codes
                            // keep this play intent and the playlist-load intent below from being
                            // matched to an earlier one that carries stale extras.
                            int requestCode = NotificationIds.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.pelvevan.vallen.senorita.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX", which);
                            playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_ID", currentPlaylist.playlistId);

                            // Let AudioService reload the playlist if necessary:
                            playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio551269_PlaylistManager.getActionPrefix());

                            if(title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.pelvevan.vallen.senorita.extra.TITLE", title);
                            }

                            Intent playlistLoadIntent = Audio551269_PlaylistManager.createLoadIntent(this,
                                    "Audio551269_playlist.json");
                            // A second PendingIntent, wrapping a load request for
                            // "Audio551269_playlist.json", is carried inside the play intent.
                            playIntent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(),
                                            playlistLoadIntent, 0));

                            // The play intent is wrapped as a PendingIntent and handed to the
                            // cache service together with the download request.
                            autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URL and autoplay extras starts the service.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.url, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", selectedItem.url);
                                    downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY_INTENT", autoplayIntent);

                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;
            }

            case MENU_ITEM_CACHE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if(selectedItem != null) {
                        // Plain caching uses the same downloadable, non-live test but sends
                        // AUTOPLAY false in the intent fallback.
                        if(selectedItem.isDownloadable() &&
                                !selectedItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.url);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", selectedItem.url);
                                downloadIntent.putExtra("com.pelvevan.vallen.senorita.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                return true;
            }

            case MENU_ITEM_CANCEL: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null)
                        cacheService.cancelDownload(selectedItem.url);
                }
                return true;
            }

            case MENU_ITEM_DELETE: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        // Deletion falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (cacheService != null)
                            cacheService.deleteCache(selectedItem.url);
                        else {
                            // Start the cache service to delete the cached file:
                            Intent deleteIntent = new Intent("com.pelvevan.vallen.senorita.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.pelvevan.vallen.senorita.extra.FROM_URI", selectedItem.url);

                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Checks WRITE_EXTERNAL_STORAGE and then sets the sound. Without the permission, the request
     * goes out directly or after a rationale dialog, with itemId as the request code so
     * onRequestPermissionsResult can tell the three sound types apart. With the permission,
     * setRingtoneFor runs at once.
     */
    private void requestStoragePermissionAndSet(int itemId, int which) {
        // Save ringtone type and index in case we need to request permission:
        pendingType = itemId;
        // Stored because the permission result arrives later in a separate callback that carries
        // only the request code.
        pendingTrackIndex = which;

        // Check for permission, and request WRITE permission if necessary:
        if (ContextCompat.
                checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Display an explanation to the user; the permission is requested if the
                // user agrees.
                DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog gives this listener to both buttons, so Cancel lands
                        // in the default branch and clears the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio551269.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Back or an outside tap cancels the dialog without a button, which also clears
                // the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okButtonClickListener, cancelListener);
            }
            else {
                // No explanation needed; request the permission:
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, itemId);

                // The callback method gets the result of the request.
            }
        } else {
            // Permission has already been granted:
            switch (itemId) {
                // Maps each menu action to its RingtoneManager type; an unknown itemId sets
                // nothing.
                case MENU_ITEM_SET_RINGTONE:
                    setRingtoneFor(which, RINGTONE_TYPE_RINGTONE);
                    break;

                case MENU_ITEM_SET_NOTIFICATION_SOUND:
                    setRingtoneFor(which, RINGTONE_TYPE_NOTIFICATION_SOUND);
                    break;

                case MENU_ITEM_SET_ALARM_SOUND:
                    setRingtoneFor(which, RINGTONE_TYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }

            // Reset pendingType and pendingTrackIndex:
            pendingType = -1;
            // Cleared because nothing in this branch waits on a later callback.
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // One listener serves both buttons and tells them apart by its which argument.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case MENU_ITEM_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the first result is checked because a single permission was requested.
                    // The track index comes from the fields stored before the request.
                    setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }

            case MENU_ITEM_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex,
                            RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case MENU_ITEM_SET_ALARM_SOUND:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset pendingType and pendingTrackIndex:
        pendingType = -1;
        // Cleared after every result, including codes passed to super.
        pendingTrackIndex = -1;
    }

    // requestWriteSettingsPermission() asks the user to grant WRITE_SETTINGS permission
    private void requestWriteSettingsPermission(int itemId, int which) {
        // Save ringtone type and index in case we need to request permission:
        pendingType = itemId;
        // The fields must survive the trip to the settings screen, because onActivityResult reads
        // them to continue.
        pendingTrackIndex = which;

        // okButtonClickListener opens the system settings if user clicks "OK", and resets
        // ringtone state otherwise:
        DialogInterface.OnClickListener okButtonClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.pelvevan.vallen.senorita"));
                        // The result is handled in onActivityResult under
                        // REQUEST_SET_WRITE_SETTINGS_PERMISSION.
                        startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS_PERMISSION);
                        break;

                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // cancelListener resets ringtone state if user cancels the dialog
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okButtonClickListener, cancelListener);
    }

    // canWriteSettings() returns whether or not this app may write system settings.  It returns
    // true before Marshmallow, where no permission is needed.
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        // Reports the current grant; onActivityResult calls this again instead of relying on
        // resultCode.
        return Settings.System.canWrite(this);
    }

    /**
     * Receives the fetched stream metadata, builds the track info fields, and then swaps the
     * progress dialog for the track info dialog. The work is posted to handler, so the view and
     * dialog calls run on the main thread whichever thread delivers the callback.
     */
    private void onTrackInfoLoaded(final AudioItem item, final TrackMetadata metadata)
    {
        // The fetch has finished, so a state save no longer records a pending fetch for onCreate
        // to act on.
        metadataTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss progress dialog:
                    removeDialog(DIALOG_MEDIA_METADATA);

                    // Put the metadata into the track info fields:
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        // With no metadata (null, or the very object returned by
                        // TrackMetadata.empty()), only the item title is shown. The URL is
                        // recorded in lastBadHtml so hasNewHtml skips fetching it next time.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        lastBadHtml = item.url;
                    } else {
                        // The platform line separator joins the parts. Example: item "Radio X"
                        // with song "Tune" gives the title "Radio X", a blank line, then "Tune".
                        // The stream block lists status (online 0 means offline, anything
                        // else online), current and unique listeners, peak, max and bitrate, one
                        // per line.
                        String newLine = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine +
                                    metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Stream status, listeners and bitrate:
                        trackInfoShoutcast =
                                getString((metadata.online != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline)) + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    // A stream has none of these: cleared, onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // The description comes from the playlist item, not from the stream.
                    trackInfoDescription = item.description;

                    // A new track starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;

                    // Must be true before showDialog, because onPrepareDialog fills the view only
                    // while showingTrackInfo is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.url);
                }
            });
        }
    }

    // hasNewHtml() returns true if metadataUrl is non-null and differs from lastBadHtml.
    private boolean hasNewHtml(String metadataUrl) {
        // Until onTrackInfoLoaded records a URL, lastBadHtml is null and every non-null URL counts
        // as new. Example: with lastBadHtml equal to the stream's URL, that stream is shown
        // without a fetch.
        if(metadataUrl == null ||
                metadataUrl.equals(lastBadHtml))
            return false;
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Managed dialogs are built once per id and reused by showDialog until removeDialog
        // discards them; onPrepareDialog fills them each time they are shown.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the saved
                                        // state and onPrepareDialog see the dialog as closed.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                AlertDialog alert = builder.create();

                dialog = alert;
                break;
            }

            case DIALOG_MEDIA_METADATA: {
                // Indeterminate spinner shown while metadata loads; cancelling it stops the
                // running task.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog, so the next showDialog for
                        // this id creates a fresh one.
                        if (metadataTask != null) {
                            // Cancel and dismiss the retrieve metadata task:
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_MEDIA_METADATA);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is about to show: the track info case fills its view
        // from the trackInfo fields, and the metadata case starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    View headerView, lineView;
                    TextView textView;

                    // Set title:
                    if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                        // An empty or missing title falls back to the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }
                    // Handle null or empty artist by hiding header, line, and artist text:
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section here follows the same rule: heading, line and text are shown
                    // when the value is non-empty and set to GONE otherwise, so empty sections
                    // take no space.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Handle null or empty album by hiding header and album text:
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Handle null or empty year by hiding header and year text:
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Handle null or empty shoutcast by hiding header and shoutcast text:
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                    // Handle null or empty description by hiding header and description text:
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null)
                            headerView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the last scroll position:
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the dialog lays out its text;
                                // the saved offset is restored only when the description section
                                // is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null)
                            headerView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_MEDIA_METADATA: {
                // The item is captured in a final local so the listeners below keep it after
                // trackInfoItem is cleared.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams get stream metadata; other items get ID3 tags from their file
                    // or asset.
                    if (item.source.isLive()) {
                        // Fetch stream metadata unless this URL is known to have none:
                        if (hasNewHtml(item.url)) {
                            trackInfoItem = item;

                            MetadataFetchTask.Listener listener =
                                    new MetadataFetchTask.Listener() {
                                        @Override
                                        public void onMetadataReceived(final TrackMetadata metadata) {
                                            onTrackInfoLoaded(item, metadata);
                                        }
                                    };
                            // The listener forwards the result to onTrackInfoLoaded; the task is
                            // kept in metadataTask so cancelling the progress dialog, or
                            // onDestroy, can stop it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{item.url});
                        }

                        // Otherwise display the basic track info:
                        else {
                            // A stream known to return nothing is shown from the item alone,
                            // without a network fetch.
                            onTrackInfoLoaded(item,
                                    TrackMetadata.empty());
                        }
                    } else {
                        // Create track info loader and start track info task:
                        trackInfoItem = item;
                        // On completion the ID3 title, artist, album and year replace the fields,
                        // the stream section is cleared, and the progress dialog is swapped for
                        // the track info dialog.
                        TrackInfoLoader.ILoadListener listener = new TrackInfoLoader.ILoadListener() {
                            @Override
                            public void onLoadFinished(TrackInfoLoader loader) {
                                Id3Metadata tags = loader.getId3Metadata();
                                metadataTask = null;
                                trackInfoItem = null;
                                removeDialog(DIALOG_MEDIA_METADATA);
                                trackInfoTitle = tags.getTitle();
                                trackInfoArtist = tags.getArtist();
                                trackInfoAlbum = tags.getAlbum();
                                trackInfoYear = tags.getYear();
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // Assets are read from the APK, everything else from its URL:
                        if (item.isAsset()) {
                            AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
                            metadataTask = assetLoader;
                            try {
                                String url = item.url;
                                // Example: folder "music" and URL "song.mp3" give the asset path
                                // "music/song.mp3"; a null or empty folder leaves "song.mp3".
                                String assetFolder = playlist.folder;

                                // Construct full asset path:
                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + url : url;

                                // openFd throws IOException when the asset cannot be opened this
                                // way, which lands in the catch below.
                                assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException x) {
                                // On failure the pending fetch is dropped and the progress dialog
                                // removed, so no track info is shown.
                                x.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Dismiss progress dialog:
                                            removeDialog(DIALOG_MEDIA_METADATA);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            TrackInfoLoader loader = new TrackInfoLoader(listener);
                            metadataTask = loader;
                            loader.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch, so the progress dialog is dismissed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dismiss progress dialog:
                                removeDialog(DIALOG_MEDIA_METADATA);
                            }
                        });
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    // Handles the result of the request to write settings.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_SET_WRITE_SETTINGS_PERMISSION) {
            // The user may have granted or refused access on the settings screen; a grant with a
            // request still pending continues to the storage permission step.
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingType, pendingTrackIndex);
                }
            }
            else {
                // Access is still missing, so the pending request is dropped.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // isPhone() returns false only if the device reports no phone radio.
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Asks SetRingtoneService to set the specified track as ringtone, notification or alarm sound.
    private void setRingtoneFor(final int which, final int ringtoneType)
    {
        // The checks run in order: mounted external storage, a playlist, a valid row, a non-live
        // item, and a phone for the ringtone type. The first check that fails shows its toast and
        // stops.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item;
        // Indexes that isValidIndex rejects give no item and lead to the could-not-get-item toast.
        if (playlist.isValidIndex(which))
            item = playlist.getItem(which);
        else
            item = null;

        if (item != null) {
            // Live streams can't be used:
            if (item.source.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Ringtones need a phone:
            if (! isPhone() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                // Notification and alarm sounds are still allowed on devices without a phone
                // radio.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The item, its playlist folder and the ringtone type are the inputs
            // SetRingtoneService receives.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }
        else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Names the sound type for toasts. Any value other than the three ringtone constants
        // throws IllegalArgumentException, and setRingtoneFor passes only those three.
        switch (ringtoneType) {
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds the share text for an item and wraps it in the listening_to string. Example: title
     * "Song", artist "Band", no year and album "Live" give "Song (Band, Live)", and a web item
     * adds a space and its URL. With no title the URL alone is used, and a null item leaves the
     * inner text empty.
     */
    private String getListeningToText(AudioItem selectedItem) {
        String listeningToText = "";
        if(selectedItem != null) {
            String text = selectedItem.title;
            if(text != null && text.length() > 0) {
                String author = selectedItem.artist;
                String year = selectedItem.year;
                String album = selectedItem.album;
                boolean hasAuthor = author != null && author.length() > 0,
                        hasYear = year != null && year.length() > 0,
                        hasAlbum = album != null && album.length() > 0;

                // Append the available details in parentheses: "Title (author, year, album)"
                if (hasAuthor || hasYear || hasAlbum) {
                    // Parts are joined by ", " in the order author, year, album, skipping empty
                    // ones, so a year and album alone give "(year, album)".
                    text += " (";
                    if (hasAuthor) {
                        text += author;
                        if (hasYear) {
                            text += ", " + year;
                            if (hasAlbum)
                                text += ", " + album;
                        } else if (hasAlbum)
                            text += ", " + album;
                    } else if (hasYear) {
                        text += year;
                        if (hasAlbum)
                            text += ", " + album;
                    } else if (hasAlbum) {
                        text += album;
                    }
                    text += ")";
                }
                // Append the address of web items:
                if (selectedItem.showUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += selectedItem.url;
                }

                listeningToText = text;
            }
            else {
                // An untitled item with no URL also leaves the inner text empty.
                String url = selectedItem.url;
                if (url != null && url.length() > 0)
                    listeningToText = selectedItem.url;
            }
        }

        // Every path ends here, so callers receive the formatted listening_to text even when the
        // inner text is empty.
        return getString(R.string.listening_to, listeningToText);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Each branch matches one control id wired in onCreate.
            int id = view.getId();

            // Check whether this is a playback command:
            if (id == R.id.play) {
                // Play hands this playlist to the service and starts the current row from position
                // 0, or row 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.pelvevan.vallen.senorita.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Don't actually pause the player here, but post an intent to do it.
                if (audioService != null) {
                    // Pause and stop go to the service as intents rather than direct calls.
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                // Don't actually stop the player here, but post an intent to do it.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves tracks itself.
                // Otherwise only this playlist's current row moves back and the list is redrawn,
                // without starting playback.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter oldAdapter = playlistView.getAdapter();
                        if(oldAdapter != null)
                            oldAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as prev, with a MANUAL advance on the local playlist.
                if(isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if(playlist != null) {
                        playlist.advance(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter oldAdapter = playlistView.getAdapter();
                        if(oldAdapter != null)
                            oldAdapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on and any other mode turns it off, each with a toast.
                if(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                // Go to next repeat mode as follows:
                //		OFF -> ONE_TRACK -> ALL_TRACKS -> OFF -> ...
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view while the playlist manager works. When the menu has
     * not been created yet, the request is remembered in startProgressWhenReady and applied by
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }
    /**
     * Collapses the action view and clears any start still waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    private void updatePlaybackUi() {
        // The seek bar is looked up on each call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise the else
            // branch resets them to the stopped look.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // The seek bar should be enabled:
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // Set max (audio duration) as well as current position:
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when no title view is cached, no
                    // text has been set, or the title still shows no_track, so other text such as
                    // an error message is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    // Update progress timer and bar:
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, shown as progress 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // If the player is already playing restart the progress update.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    // No track: progress is reset, and max keeps its last value.
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the seek bar:
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback,
                        // with fromUser false, and is ignored. Seeking also requires that this
                        // playlist is still the one playing.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();
                                if (playingCurrentPlaylist)
                                    audioService.seekTo(progress);

                                // Update progress timer with requested location:
                                setCurrentTimeText(TimeFormatter.format(progress));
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

                // Shows pause while playing and play otherwise.
                setPlayButtonsVisible(audioService.isPlaying());
            } else {
                // The seek bar should be disabled:
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonsVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // Redraw with current playlist:
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * On connect, the service reference is stored, the controls are refreshed and the two
     * playlists are reconciled. A non-empty service list with the same tracks replaces ours, so
     * both share one instance; an empty or missing one receives ours; a different non-empty list
     * is left alone. Pending auto play runs after that, and the indicators are refreshed from the
     * saved modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Store reference to the service:
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // Record that the connection has been established:
            serviceBound = true;

            // Refreshes the controls with the new reference before reconciling, so they reflect
            // what the service is already doing.
            updatePlaybackUi();

            // Start blinking the timer if service is paused for this playlist:
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            // Reconcile our playlist with the one held by the audio service:
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance keeps its current index and state visible in
                    // this list.
                    if (playlist.sameTracks(servicePlaylist)) {
                        // Use the service's instance:
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setStartPlaying(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    // The service has no playlist; give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setStartPlaying(false);
                }

                // Here the requested track plays whatever the service was doing, unlike the
                // stopped-or-paused check in refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Store reference to the service:
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            // Record that the connection has been established:
            cacheServiceBound = true;

            // Both cache calls return before CacheStatusTask starts, so the task reads entries
            // after them.
            cacheService.changeCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio551269_cache.dat");
            // A new task is created per connection; activity must be set before execute because
            // doInBackground reads its fields.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio551269.this;
            cacheStatusTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService keeps its last reference; only the flag and the observer are cleared.
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };
    /**
     * Each run shows or hides the current time, alternating while paused; stopBlink ends the
     * blinking and leaves the time visible.
     */
    private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service once per second while playing: each run updates the bar and the time, then
     * reposts itself only if the service is still playing. It stops when playback ends or when
     * seekBar has been dropped in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // The bar receives -1 here, which ProgressBar clamps to 0.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // If the player is still playing, keep updating the seek bar...
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the manager to load "Audio551269_playlist.json", passing maxAge as the age limit. The
     * answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        // Load saved playlist:
        Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.action.LOAD", null,
                this, Audio551269_PlaylistManager.class);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551269_playlist.json");
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }
    /**
     * Stores this playlist through the static setter, then asks the manager to write it to the
     * shared json file; PLAYLIST_SAVED needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.action.SAVE", null, this, Audio551269_PlaylistManager.class);
        intent.putExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.FILENAME", "Audio551269_playlist.json");

        // Set current playlist as the one to be saved:
        Audio551269_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }
    /**
     * visible here means "show as playing": pause is shown and play hidden only if the service is
     * playing this playlist. Example: true while the service plays another list still shows play.
     */
    private void setPlayButtonsVisible(boolean visible){
        // See if we are *really* playing:
        visible = visible && isPlayingCurrentPlaylist();

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(visible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(visible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential resets the icon and uses the dim tint; shuffle keeps the current icon and
     * switches to the foreground colour.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the foreground colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    view.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Lazy lookup like setCurrentTimeText and setTrackTitle; nothing is shown if the view is
     * missing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even without a view, so it can be saved and compared later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until setCurrentTimeText has cached currentTimeView, and then leaves the time
     * visible.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Returns true if the cache holds an existing file with the given name.
    private boolean cachedFileExists(String fileName) {
        // Null or empty names count as missing, as does any name while the cache service is not
        // bound.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    // Hands the new playlist to the audio service, keeping the playing track current.
    private void updateAudioService(Playlist newPlaylist) {
        // When the service holds a playlist that does not match ours but has the same tracks, the
        // service's playing item is located in the new list. If the service's own current index is
        // -1 or points at another item, the lookup is by item and then by URL. Example: the
        // current item sits at 4 in the new list, so the new list's index becomes 4.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's list matches our current playlist, no index search is done;
                // only the state is copied below.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list with different tracks stays in the service, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.sameTracks(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item being
                    // played.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new list leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before being handed to the
                // service.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles player broadcasts for this screen, ignoring every one while the service is not
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless our playlist is playing:
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.pelvevan.vallen.senorita.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.STATE");
                intent.getIntExtra("com.pelvevan.vallen.senorita.extra.PLAYER_TYPE", 0);
                AudioService.State audioState = AudioService.State.valueOf(state);
                switch (audioState) {
                    // Preparing shows the pause button, resets progress and time, stops blinking
                    // and puts the service's now-playing text in the title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        setPlayButtonsVisible(true);

                        // Turn off the blinker:
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // seekBar may not be cached yet, so it is looked up here before being reset.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        setPlayButtonsVisible(false);

                        stopBlink();

                        // Clear the title:
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // A title already showing no_track is kept; any other title is
                            // cleared.
                            setTrackTitle("");
                        }
                        break;

                    // Playing rereads everything from the service, including the duration, and
                    // restarts the progress poller.
                    case Playing:
                        updatePlaybackUi();
                        setPlayButtonsVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        // Turn on the blinker and show paused...
                        setPlayButtonsVisible(false);
                        // Paused shows the play button and blinks the time.
                        startBlink();
                        break;

                    default:
                        break;
                }

                // redraw the playlist so the highlighted track gets updated.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // After any state change the list is redrawn so the highlighted row matches.
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.pelvevan.vallen.senorita.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored while no seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.pelvevan.vallen.senorita.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.pelvevan.vallen.senorita.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Example: non-empty text that arrives while the
                // service is stopped and the title is not no_track is replaced by blank, matching
                // the Stopped handling.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.pelvevan.vallen.senorita.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.pelvevan.vallen.senorita.broadcast.ERROR".equals(action)) {
                // Show error details in the status text:
                String errorDetails = intent.getStringExtra("com.pelvevan.vallen.senorita.extra.ERROR_MESSAGE");
                // Error text replaces the title and stays until the next title update.
                if(errorDetails != null) {
                    setTrackTitle(errorDetails);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.pelvevan.vallen.senorita.SetRingtoneService.RINGTONE_SET".equals(action));
            else if ("com.pelvevan.vallen.senorita.SetRingtoneService.ERROR".equals(action)) {}
        }

    }

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the current one
     * while keeping the saved shuffle and repeat modes, a missing saved playlist triggers an
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or plays the same tracks.
                boolean currentlyPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().sameTracks(playlist));
                // The user's saved modes overwrite whatever modes the loaded list carries.
                Playlist.RepeatMode previousMode =
                        getRepeatMode();
                Playlist.PlaylistMode previousShuffle =
                        getPlaylistMode();

                Playlist savedPlaylist =
                        Audio551269_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Replace our current playlist with the loaded playlist,
                    // keeping the current repeat and shuffle modes:
                    playlist = savedPlaylist;
                    playlist.repeatMode = previousMode;
                    playlist.playlistMode = previousShuffle;

                    // updateAudioService aligns the new list's current index with the track the
                    // service is playing before the view is refreshed.
                    updateAudioService(playlist);

                    // May also start a pending auto play, now that a playlist exists.
                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();

                    // A service that had no list, or the same tracks, receives the new instance
                    // directly.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            }

            // No saved playlist, so expand it:
            else if ("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded, so the list is rebuilt by expansion.
                expandPlaylist();
            }

            else if ("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentlyPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().sameTracks(playlist));
                Playlist.RepeatMode previousMode =
                        getRepeatMode();
                Playlist.PlaylistMode previousShuffle =
                        getPlaylistMode();

                Playlist savedPlaylist =
                        Audio551269_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    // Replace our current playlist with the expanded playlist,
                    // keeping the current repeat and shuffle modes:
                    playlist = savedPlaylist;
                    playlist.repeatMode = previousMode;
                    playlist.playlistMode = previousShuffle;

                    updateAudioService(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Same hand-over as in the loaded case; saving was already requested through
                    // SAVE_AFTER_EXPANDING.
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the animation even if the manager returned no playlist.
                stopRefreshAnimation();
            }

            // Playlist was saved?  Nothing to do.
            else if ("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }

            else if ("com.pelvevan.vallen.senorita.Audio551269.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.pelvevan.vallen.senorita.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status =
                            PlaylistStatus.valueOf(statusString);

                    // Only ERROR_EXPANDING affects the UI; save and load errors are dropped.
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and with what the player
     * is doing, off the main thread. It reports whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Audio551269 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dirty = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // The auto download setting is held in autoDownload and only decides whether QUEUED
                // items start downloading.
                boolean useCache = CachePreferences.isOfflineEnabled();
                // With offline caching off, every cached file counts as missing below, so flags
                // are cleared and downloaded items are reset to NONE.
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // is the service playing this same playlist?
                    boolean playing = activity.playlist.sameTracks(activity.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is compared against
                    // each row instead of the playing item.
                    AudioItem playingItem = playing ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        // Checked per item, so onStop's cancel ends the pass early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            boolean current = item.isSameTrack(playingItem);

                            if (activity.cacheService.hasEntry(key)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Clear the flag if the cached file has vanished or caching is off:
                                if (cacheItem.flagged) {
                                    // Example: a flagged entry whose file was deleted gets its
                                    // flag cleared and marks the pass dirty.
                                    boolean fileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setFlagged(key, false);
                                        dirty = true;
                                    }
                                }
                                // Update downloaded items depending on whether the file still exists:
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    // A downloaded, unflagged entry is flagged if its file exists
                                    // and reset to NONE if not; either way the list needs a
                                    // redraw.
                                    boolean fileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Start queued downloads:
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    // Queued items start downloading only with auto download on,
                                    // and only if they are downloadable and not live.
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.download(item.url);
                                }
                                // Items marked as playing that are no longer playing:
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playing || !current)) {
                                    // A row still marked PLAYING or STREAMING that is no longer
                                    // the playing track is set to STOPPED.
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }

                            // The current track's status is set from the player, as STREAMING,
                            // PLAYING or PAUSED, even when it has no cache entry yet.
                            if (playing && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; play states are left as they
                    // are.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.url;
                            if (activity.cacheService.hasEntry(key)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);

                                // Clear the flag if the cached file has vanished or caching is off:
                                if (cacheItem.flagged) {
                                    boolean fileExists = useCache && activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setFlagged(key, false);
                                        dirty = true;
                                    }
                                }
                                // Update downloaded items depending on whether the file still exists:
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    boolean fileExists = useCache
                                            && activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setFlagged(key, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.NONE);
                                    }
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed because the raw AsyncTask passes its result as Object.
            return Boolean.valueOf(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();

            // Redraw the list if anything changed:
            if (!isCancelled() && changed && activity.playlistView != null) {
                // Redraws only when the pass was not cancelled and changed something.
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }
}
