/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls a separately bound AudioService through start-service intents, mirroring its state in a
 * seek bar, play and pause buttons, a title line and shuffle and repeat indicators. The playlist
 * comes either straight from string-array resources or, when expandable, from
 * Audio605300_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * playlist, a service sync and an adapter refresh. onStart binds the player service and registers
 * three receivers, and onStop may save the playlist, unbinds and unregisters them, so
 * service-dependent code must tolerate audioService being null. Long-press menus route by group id
 * to a track info dialog, ringtone setting behind write-settings and storage permissions, sharing
 * and cache download actions. Saved shuffle and repeat preferences take priority over the
 * playlist's or service's own modes.
 */
package com.solleLio;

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
 * Implements the view click, track click and context-menu-creator callbacks itself, so the adapter
 * and the control buttons all report back into this one object and share its fields.
 */
public class Audio605300 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable passes it this
     * activity and the fixed key "material", so the answer depends only on ParentChecker and that
     * key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
    
    @Override
    protected boolean isParentReachable() { return helper.check(this, "material"); }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The names come straight from the activity_000_classes string array; nothing here filters
        // or caches them, so each call reads the resource again.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * -1 means not yet chosen; onCreate replaces it with the app's default color, and the share
     * fallbacks pass it to AppColors.getAppName.
     */
    int themeColor = -1;

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio605300_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Obtained in onCreate before onStart can use it; every receiver of this screen is registered
     * and unregistered through this one manager, so they only see broadcasts sent through
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the track types and files resources describe a playlist that
     * Audio605300_PlaylistManager must build. It switches onCreate, onRestart and onStop between
     * the manager path and the direct resource path, and is saved as "PlaylistIsExpandable" so a
     * recreated screen keeps the same mode while the manager is still busy.
     */
    private boolean playlistExpandable;
    /**
     * Remembers a refresh spinner request made while refreshMenuItem was still null;
     * onCreateOptionsMenu starts the spinner when it sees it, and the flag is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefreshAction;
    private boolean autoPlayPending;
    /**
     * Track index asked for by the "AutoPlayTrack" extra, or -1 for none. Whichever of
     * onServiceConnected and refreshAdapter first has both a playlist and a service acts on it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean resumingFromConfig;

    /**
     * Null until the options menu is created with its refresh item, and again when that item was
     * removed; startRefreshAnimation and stopRefreshAnimation check it before touching the action
     * view.
     */
    private MenuItem refreshMenuItem;

    /**
     * These fields hold the track info dialog's content so onPrepareDialog can refill it after
     * recreation; onSaveInstanceState writes them all and onCreate reads them back. The dialog's
     * OK and cancel handlers clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's inflated layout, set in onCreateDialog; onSaveInstanceState reads the
     * scroll position of its scrollview child.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The playlist on screen. It may be null until the resources are read or the manager
     * broadcasts a result, and it can be swapped for the service's copy or the manager's copy, so
     * code reads the field each time instead of keeping its own reference.
     */
    private Playlist playlist;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called; checking both stops a second bind while the first is in flight, and
     * onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * Set by cacheConnection's callbacks. audioCacheService stays null until that connection
     * reports in, and the context-menu cache actions fall back to sending AudioCacheService
     * intents while it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStatusListener cacheStatusListener;

    /**
     * Cancelled and dropped in onStop so a running cache scan doesn't outlive the visible screen.
     */
    private CacheUpdateTask cacheTask;

    /**
     * View references are looked up lazily by the setters and refreshSeekBar; onStop nulls seekBar
     * and trackTitleView so the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the controls: activeColor for buttons, texts and the on state of the indicators,
     * inactiveColor for the off state of shuffle and repeat. Both start with the same value until
     * applyToolbarColors replaces them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * These flags decide which entries createContextMenu adds and whether onContextItemSelected
     * acts on groups 1 to 4; the ringtone entry also needs isPhone().
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = true;

    /**
     * Blink phase for the paused time display; each BlinkTimer tick shows or hides timeCurrentView
     * by this flag and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;

    /**
     * Item whose info is being fetched. It is saved as "GettingTrackInfo", so a fetch interrupted
     * by recreation restarts when the loading dialog is prepared again; loadTrackInfo and the
     * failure paths clear it.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, cancelled on destroy and when the loading dialog is cancelled;
     * PlaylistManagerReceiver reads a null task with a non-null pendingItem as a fetch that still
     * has to start.
     */
    ItemLoadingTask currentTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null. isNewTrackInfo compares
     * against it, so that stream is shown with empty metadata instead of being fetched again. It
     * is written inside the task callback, is volatile and is saved across recreation.
     */
    volatile String lastBad7Html;

    /**
     * Created on the thread that builds the activity, so runnables posted from task callbacks run
     * on that thread's looper, where dialogs and toasts are handled.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the info dialog and
     * the loading spinner each keep one instance per id.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int LOADING_TRACK_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; it differs from the permission request
     * codes 1 to 3 so onActivityResult can recognise the return.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Which sound type (1 ringtone, 2 notification, 3 alarm) and which row position wait on a
     * permission or settings round trip; -1 means none. Every outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    /**
     * Reconciles the screen with the player service when the bind completes: refreshes the
     * controls, adopts the service's playlist when it matches, or hands ours over when the service
     * has none, then plays any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The service comes out of the binder's serviceReference; get() can give null, which
            // is why the later steps test audioService before use.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();

            serviceBound = true;

            // Runs before the playlist swap so the seek bar, buttons and title already reflect the
            // service; a paused service on this playlist starts the blinking time.
            refreshSeekBar();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                startBlink();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // If the playlists match, use the service's copy
                    if (playlist.matches(servicePlaylist))
                    {
                        // Sharing one object means index and player state changes made by the
                        // service show up in the adapter without copying.
                        playlist = servicePlaylist;

                        // Clearing the start position and the paused-after-prepared flag makes the
                        // next play start from 0 and run instead of holding after preparation.
                        audioService.startPosition = 0;
                        audioService.setPlayPausedAfterPrepared(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // The service has no playlist or an empty one, so this screen's playlist
                    // becomes the service's.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayPausedAfterPrepared(false);
                }

                // autoPlayTrack wins over autoPlayPending, and both are cleared so refreshAdapter
                // doesn't act again. If playlist is still null here, nothing plays and
                // refreshAdapter handles the request once the playlist arrives.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are updated even without a playlist, since getShuffleMode and
            // getRepeatMode read the saved preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection object for AudioCacheService; the connected callback fills audioCacheService and
     * cacheBound, and disconnection clears the bound flag and the status listener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file first and merges this screen's Audio605300_cache.dat
            // afterwards, so the merge runs with the shared file already chosen.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio605300_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Blinks the current-time text while paused. Ticks alternate visible and invisible as blinkOn
     * flips; stopBlink stops the timer and forces the text visible, because a stop can land on the
     * hidden phase.
     */
    private BlinkTimer blinkHelper = new BlinkTimer
    (
        new Runnable()
        {
            @Override
            public final void run()
            {
                if (timeCurrentView != null)
                {
                    if (blinkOn)
                    { timeCurrentView.setVisibility(View.VISIBLE); }
                    else
                    { timeCurrentView.setVisibility(View.INVISIBLE); }
                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Polls the service position once a second while it plays: each run sets the seek bar and time
     * text and reposts itself only while isPlaying is true, so pausing or stopping ends the loop
     * after one more run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the time text then shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * A background of -1 means no swatch, so the controls keep their background while the text
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Lower-cases the type name, giving "audio_event".
     */
    private static String eventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Inflates the controls, wires listeners, restores saved state and either builds the playlist
     * or asks the manager for it; binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605300_activity_title);

        // The music_controls id first names a ViewStub. Inflating it with the inflated id set to
        // NO_ID lets the inflated root keep the id from its own layout rather than being given a
        // new one.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);

            musicStub.setInflatedId(View.NO_ID);
            if (musicStub.inflate() == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by setPlayButtonsVisible; all six controls report to
        // onClick, which tells them apart by view id.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setOnClickListener(this);

        ImageButton indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setOnClickListener(this);

        // There is no null check here, so audio_main must contain R.id.recycler; the fixed-size
        // list gets its LinearLayoutManager before any adapter exists.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restored = false;
        boolean trackInfoPending = false;

        if (themeColor == -1)
            themeColor = AppColors.getDefaultColor(this);

        // Restores the dialog, title, spinner and mode state written by onSaveInstanceState;
        // restored then keeps the launch intent from being read again and keeps saved flags over
        // fresh resource checks.
        if (savedInstanceState != null)
        {
            restored = true;

            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");

            // A saved pendingItem means the info fetch was cut off, so it counts as pending info
            // and the playlist load below uses a max age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The saved title is shown before the service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // A recreated screen has had its auto-play already, so the extra is read once.
        if (startIntent != null && !restored)
        {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Starts a load only when the manager isn't already loading or expanding; otherwise the
        // running job's broadcast delivers the playlist.
        if (!Audio605300_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio605300_track_types, R.array.Audio605300_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // At most a day old. When the info dialog is showing or pending, the load
                // is requested with a max age of 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Non-expandable playlists are built right here from the four parallel resource
                // arrays, with the same id expandPlaylist uses and the saved modes, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio605300/playlist_2";
                Playlist.PlaylistExpander filled =
                    expander.fromResources(this, R.array.Audio605300_track_files, R.array.Audio605300_track_titles, R.array.Audio605300_track_descriptions, R.array.Audio605300_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.playlistMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();

                refreshAdapter();
            }
        }
        else
        {
            // A fresh screen recomputes the flags while the manager is busy, and a restored one
            // keeps its saved values. An expansion in progress starts the spinner, which
            // PLAYLIST_EXPANDED or ERROR_EXPANDING stops.
            if (!restored)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio605300_track_types, R.array.Audio605300_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio605300_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys on this screen adjust the music stream even while nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));

        // Captures the display rotation once at creation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // Colors come from the toolbar theme, since no swatch has arrived yet.
        applyToolbarColors(-1);
    }

    /**
     * Sets activeColor and inactiveColor and tints every control. Example: with -1 and a
     * resolvable toolbar theme, activeColor becomes that theme's primary text color and
     * inactiveColor its secondary text color derived from activeColor; with no theme, activeColor
     * keeps its previous value and inactiveColor copies it.
     */
    private void applyToolbarColors(int textColor)
    {
        // -1 means no text color: the active color comes from the toolbar theme's text color, or
        // keeps its previous value if the theme can't be resolved.
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                activeColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = textColor;
        }

        // inactiveColor defaults to activeColor and differs only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);

        ImageView prev = findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor for their on states.
        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Read again on every start so a change made elsewhere applies when the screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds at most once per start; the start action and player type 0 travel with the bind
        // intent, and BIND_AUTO_CREATE creates the service when needed.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.solleLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // Listens for five player broadcasts; AudioServiceReceiver drops all of them unless
            // the service plays this playlist.
            IntentFilter filter = new IntentFilter("com.solleLio.broadcast.STATE_CHANGED");
            filter.addAction("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solleLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.solleLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.solleLio.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solleLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solleLio.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            // The manager's broadcast actions carry this screen's name, so results meant for other
            // playlist screens don't reach this receiver.
            IntentFilter filter = new IntentFilter("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solleLio.Audio605300.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService is not cleared in onStop, so after a restart this can show the earlier
        // service reference's state until onServiceConnected runs again.
        refreshSeekBar();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists can change while the screen is stopped, so only they refresh
        // the ad and consult the manager's saved status.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio605300_PlaylistManager.readStatus(this);
            // Only expandable playlists are reconciled on restart. An EXPANDED status rebuilds the
            // playlist, while SAVED reloads it with a 24-hour max age.
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (status == PlaylistStatus.SAVED)
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saves the first fully visible row together with the playlist's index and player state
        // each time the screen leaves the foreground.
        saveListPosition();

        resumingFromConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves unless the manager is already saving or expanding; expandPlaylist asks for a save
        // after expanding anyway.
        if (playlistExpandable)
        {
            if (!Audio605300_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Also unbinds a bind still in flight, and clears both flags so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes refreshSeekBar and setTrackTitle look them up again, and
        // makes receivers that test seekBar skip position updates until then.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears any deferred spinner request.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the task and clearing pendingItem keeps a late result from opening dialogs; a
        // state bundle already written keeps its own copy of pendingItem.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change; onPause resets the flag.
        resumingFromConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a fetch still in progress is saved, so a finished or cancelled fetch isn't
        // restarted.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read only while the info dialog is showing and its scrollview
        // exists; otherwise no "TrackInfoScrollY" is written and onCreate reads 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);
                if (scrollview != null)
                {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Rebuilds the playlist from resources through the manager. It publishes an empty playlist
     * carrying the id, modes and owner, then starts the EXPAND action with the four resource array
     * ids and the file name, asking for a save after expanding. PlaylistManagerReceiver handles
     * the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.solleLio.Audio605300.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio605300_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio605300/playlist_2";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // The manager fills the playlist published here. Its id must stay
        // "Audio605300/playlist_2", the same as in onCreate.
        Audio605300_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.solleLio.PlaylistManager.extra.FILES_RES_ID",         R.array.Audio605300_track_files);
        intent.putExtra("com.solleLio.PlaylistManager.extra.TITLES_RES_ID",        R.array.Audio605300_track_titles);
        intent.putExtra("com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",  R.array.Audio605300_track_descriptions);
        intent.putExtra("com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID",   R.array.Audio605300_track_types);

        intent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605300_playlist.json");
        intent.putExtra("com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Started here and stopped by PlaylistManagerReceiver on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING, or by onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter once with the row layout and afterwards only swaps its playlist, then
     * restores the list position and handles a pending auto-play.
     */
    private void refreshAdapter()
    {
        PlaylistAdapter adapter;

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio605300));
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // An auto-play request plays only when the service is stopped, or paused on a
            // different playlist; a service paused on this playlist stays paused. Example:
            // AutoPlayTrack 3 with the service paused on this playlist plays nothing, and
            // autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0)
            {
                boolean playingSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSame))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                boolean playingSame = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingSame))
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackClicked(int trackPosition)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackPosition < 0) return;

        playTrackAt(trackPosition);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the row, hands the playlist to the service and starts its play action with the
     * index. The playlist index is set first even when the adapter has no item there; without a
     * connected service nothing else happens.
     */
    private void playTrackAt(int trackPosition)
    {
        AudioItem item;
        PlaylistAdapter adapter;

        if (playlist != null)
            playlist.setCurrentIndex(trackPosition);

        // recyclerView is used without a null check, so this must not run before onCreate has set
        // it.
        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        item = null;
        if (adapter != null)
            item = adapter.getItem(trackPosition);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setPlayPausedAfterPrepared(false);

                // The play intent is built from the service's own action and class, so it reaches
                // the same service this screen binds to.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solleLio.extra.TRACK_INDEX", trackPosition);
                startService(intent);

                // Clearing trackTitleView makes the next refreshSeekBar take the title from the
                // service instead of keeping the old one.
                trackTitleView = null;

                // If the binding has dropped, binding again with the same intent reconnects;
                // otherwise the controls refresh at once.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshSeekBar();
                }
            }
        }
    }

    /**
     * A named preferences file used by the mode methods, separate from the per-activity
     * preferences that getPreferences gives to the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.solleLio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then saves it with
     * commit, which writes before returning; a non-empty changeText shows as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String changeText)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (changeText != null && changeText.length() > 0)
            showToast(changeText);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's when it has one. Shuffle
     * reorders this screen's playlist, and reorders the service's only when hasSameOrder reports a
     * different order or this screen has no playlist. The mode is then saved and optionally
     * announced.
     */
    private void setShuffleMode(Playlist.PlaylistMode mode, String changeText)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (changeText != null && changeText.length() > 0)
            showToast(changeText);
    }

    /**
     * Saved preference first, then playlist, service and OFF. getSavedRepeatMode returns OFF when
     * nothing was saved and is non-null whenever preferences exist, so the fallbacks run only when
     * getPrefs gives null. Example: nothing saved and a playlist set to ALL_TRACKS still yields
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode;

        repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same order as getRepeatMode: saved value, then playlist, service and SEQUENTIAL, with the
     * saved value itself defaulting to SEQUENTIAL.
     */
    private Playlist.PlaylistMode getShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode;

        shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null )
        {
            if (playlist != null)
                shuffleMode = playlist.playlistMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getPlaylistMode();
                else
                    shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException when the stored string isn't a RepeatMode
        // constant name, so only mode.name() values may be written under "REPEAT_MODE".
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }
    private Playlist.PlaylistMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        // The same rule holds for "PLAYLIST_MODE": only PlaylistMode constant names may be stored
        // there.
        return prefs != null ? Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved under "listIndex", or row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs;

        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int startingIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(startingIndex);
        }
    }

    /**
     * Saves the first completely visible row, using 0 when no row is fully visible, and with a
     * playlist also its player state name and current index.
     */
    private void saveListPosition()
    {
        int firstVisible;

        if (layoutManager != null)
        {
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed;

                ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With share visible the item is forced to an always-shown action with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists; a spinner asked for before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu on to AndromoActivity's overload, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry for the current mode: SEQUENTIAL maps to off and any other mode
        // to on.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null)
            {
                Playlist.PlaylistMode mode = getShuffleMode();
                int item_id;

                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                    item_id = R.id.shuffle_mode_off;
                else
                    item_id = R.id.shuffle_mode_on;

                MenuItem choice = sub.findItem(item_id);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int item_id;

                // Unknown repeat modes fall through to the off entry.
                switch (mode)
                {
                    default:
                    case OFF:
                        item_id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item_id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem choice = sub.findItem(item_id);
                if (choice != null)
                    choice.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;

        switch (item.getItemId())
        {
            // Shuffle changes are applied but still passed on to the superclass
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; without one
                // setRepeatMode isn't called and the superclass receives the item.
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    itemHandled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.goto_current_track:
                itemHandled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                itemHandled = true;
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
            {
                String text = "";

                // With a prepared service the share text uses the now-playing text, unless it is
                // the no_track placeholder, plus the uri of a remote track; otherwise it describes
                // the playlist's current item. Example: now playing "Song" from a remote uri gives
                // the listening_to text for "Song", a space, then the uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);

                    AudioItem curTrack = audioService.getCurrentItem();
                    if (curTrack != null)
                    {
                        if (curTrack.isRemote())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += curTrack.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            AudioItem activeTrack = playlist.getCurrentItem();
                            text = describeItem(activeTrack);
                        }
                    }
                }
                // An empty result falls back to the listening_to text with the app name.
                if (text.length() == 0)
                {
                    text = AppColors.getAppName(this, themeColor);
                    text = getString(R.string.listening_to, text);
                }
                itemHandled = true;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
            }
            break;
            case R.id.refresh:
            {
                itemHandled = true;

                // Saves the list position first so the rebuilt list reopens at the same row.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
            }
            break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a service and a playlist that matches the service's; most player updates and
     * the previous and next buttons depend on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row position, which onContextItemSelected reads back; invalid positions or a
     * missing playlist add no entries.
     */
    @Override
    public final void createContextMenu(ContextMenu menu, int position)
    {
        AudioItem item;

        if (playlist == null  ||  !playlist.isValidIndex(position))
            return;

        item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info, offered only when the item exists.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a phone; notification and alarm entries need only their flags.
        if (ringtoneEnabled && isPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position; -1 isn't one of these entries and goes to the
        // superclass.
        int position = item.getItemId();

        if (position == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Track info doesn't fetch here: it stores the item and shows the spinner, and
        // onPrepareDialog starts the fetch.
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(LOADING_TRACK_DIALOG_ID);
                }
            }
            return true;
        }

        Intent intent = null;

        switch (groupId)
        {
            // Groups 1 to 3 go straight to the storage permission step when settings are writable;
            // otherwise the user is first sent to the write-settings screen, and onActivityResult
            // resumes with the remembered group and position.
            case 1:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(1, position);
                    else
                        requestSettingsPermission(1, position);
                }
            }
            break;
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(2, position);
                    else
                        requestSettingsPermission(2, position);
                }
            }
            break;
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(3, position);
                    else
                        requestSettingsPermission(3, position);
                }
            }
            break;
            // Sharing one row uses describeItem, with the app name fallback for empty text, and
            // toasts when the item or the playlist is missing.
            case 4:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String text = describeItem(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
            }
            break;
            // Group 11 downloads a downloadable, non-live track and plays it afterwards. The play
            // intent goes to the cache side wrapped in a PendingIntent, carrying track index,
            // player type, playlist id, manager action prefix, optional title and a pending load
            // intent for Audio605300_playlist.json. Each PendingIntent gets a fresh
            // PendingIdGenerator code, so a new request doesn't match an earlier one and reuse its
            // old extras.
            case 11:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&
                        audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream())
                    {
                        int requestCode = PendingIdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String titleText = audioItem.title;

                        Intent playIntent = new Intent("com.solleLio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solleLio.extra.TRACK_INDEX", position);

                        playIntent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);

                        if (audioPlaylist != null)
                            playIntent.putExtra("com.solleLio.extra.PLAYLIST_ID", audioPlaylist.id);
                        playIntent.putExtra("com.solleLio.extra.PLAYLIST_MANAGER_PREFIX", Audio605300_PlaylistManager.getActionPrefix());

                        if (titleText != null && !titleText.isEmpty())
                            playIntent.putExtra("com.solleLio.extra.TITLE", titleText);

                        Intent loadIntent = Audio605300_PlaylistManager.createLoadIntent(this, "Audio605300_playlist.json");

                        playIntent.putExtra("com.solleLio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlay =
                            PendingIntent.getService
                                (this, requestCode, playIntent, 0);
                        if (autoPlay != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same uri, autoplay flag and pending play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlay);
                            }
                            else
                            {
                                Intent downloadIntent =
                                    new Intent
                                        (
                                            "com.solleLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                            AudioCacheService.class
                                        );

                                downloadIntent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);

                                downloadIntent.putExtra("com.solleLio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solleLio.extra.AUTOPLAY_INTENT", autoPlay);

                                startService(downloadIntent);
                            }

                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
            // Group 12 queues the download without autoplay, by direct call or by intent.
            case 12:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            intent =
                                new Intent
                                    (
                                        "com.solleLio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                        AudioCacheService.class
                                    );
                            intent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.solleLio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;
            // Group 13 cancels only through a bound cache service; without one nothing happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Groups 14 and 15 both just play the row.
            case 14:
            {
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 15:
            {
                playTrackAt(position);

                eventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause and stop (groups 16 and 17) act only when the service plays this playlist and
            // the row is its current track.
            case 16:
            {
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayPausedAfterPrepared(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17:
            {
                if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startPosition = 0;
                    audioService.setPlayPausedAfterPrepared(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            // Group 18 rewinds: for the current track it seeks to 0 and resets the cached size;
            // for another track it only resets the size, which needs a bound cache service. The
            // list redraws when something changed.
            case 18:
            {
                boolean changed = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setPlayPausedAfterPrepared(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setFileSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else
                    if (audioCacheService != null)
                    {
                        audioCacheService.setFileSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Group 19 deletes the cached copy by direct call or by a DELETE intent.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            intent =
                                new Intent
                                    (
                                        "com.solleLio.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class
                                    );
                            intent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group consumes the selection, whether or not it acted.
        return true;
    }

    // Groups 1, 2 and 3 map to ringtone types 1, 2 and 4
    private void requestRingtonePermission(int reqCode, int position)
    {
        // Remembers the request, then needs storage permission. When it is missing, a rationale
        // dialog is shown or the permission is requested directly with reqCode as request code, so
        // onRequestPermissionsResult maps 1 to 3 back to a sound type. With the permission held
        // the sound is set at once and the pending values cleared.
        pendingRequestCode = reqCode;
        pendingRequestTrack = position;

        if (ContextCompat.checkSelfPermission
            (this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog
                    (
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is read when the button is pressed, so the
                                        // request uses whatever code is pending at that moment.
                                        ActivityCompat.requestPermissions
                                            (Audio605300.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                    );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, reqCode);
            return;
        }

        switch (reqCode)
        {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    private void showConfirmDialog
        (String messageText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons and tells them apart by which; back or an outside touch
        // goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(messageText)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult
    (
        int permsRequestCode,
        String[] permissions,
        int[] grantResults
    )
    {
        // Codes 1 to 3 continue with the remembered row when the first result is granted; an empty
        // result array, as from an interrupted request, sets nothing. Other codes go to the
        // superclass, and the pending values are cleared in every case.
        switch (permsRequestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
            default:
                super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestTrack = -1;

    }

    /**
     * Offers the system screen that grants this package the write-settings permission; the pending
     * values stay set until onActivityResult or a dismissal of the dialog.
     */
    private void requestSettingsPermission(int reqCode, int position)
    {
        pendingRequestCode = reqCode;
        pendingRequestTrack = position;
        showConfirmDialog
            (
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Targets this package's entry on the settings screen through a
                                // "package:" uri.
                                intent.setData(Uri.parse("package:" + "com.solleLio"));
                                startActivityForResult(intent, Audio605300.REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
            );
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no write-settings permission to check, so writing counts as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * Fills the info fields and opens the info dialog. Task and pending item are cleared on the
     * calling thread, while the dialog work is posted to handler so it runs on that looper
     * whatever thread the callback used.
     */
    private void loadTrackInfo(final AudioItem item, final PlaylistData playlistData)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post
                (
                    new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(LOADING_TRACK_DIALOG_ID);

                            // Shoutcast metadata is formatted into the title and the shoutcast section
                            if (playlistData != null && playlistData != PlaylistData.empty())
                            {
                                // Example: title "Radio" with stream title "Hits" becomes "Radio",
                                // two line separators, then "Hits". The shoutcast text lists
                                // online or offline status (non-zero status is online), listeners,
                                // peak, max and bitrate on separate lines.
                                String eol = System.getProperty("line.separator");
                                if (playlistData.getStreamTitle().length() > 0)
                                    trackInfoTitle = item.title + eol + eol + playlistData.getStreamTitle();
                                else
                                    trackInfoTitle = item.title;
                                trackInfoShoutcast =
                                    getString(playlistData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                    getString(R.string.metadata_current_listeners, playlistData.currentListeners, playlistData.uniqueListeners) + eol +
                                    getString(R.string.metadata_peak_listeners, playlistData.peakListeners) + eol +
                                    getString(R.string.metadata_max_listeners, playlistData.maxListeners) + eol +
                                    getString(R.string.metadata_bitrate, playlistData.bitrate);
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                                trackInfoShoutcast = "";
                            }

                            // Artist, album and year are cleared, so those sections stay hidden;
                            // the description comes from the item.
                            trackInfoArtist = "";
                            trackInfoAlbum  = "";
                            trackInfoYear = "";

                            trackInfoDescription = item.description;

                            // A newly filled dialog starts scrolled to the top.
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            isNewTrackInfo(item.uri);
                        }
                    }
                );
        }
    }

    /**
     * False for a null uri or for the stream recorded as failing in lastBad7Html.
     */
    private boolean isNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBad7Html);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new android.support.v7.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which)
                                    {
                                        // Closing by OK or by cancel clears showingTrackInfo, so
                                        // the dialog isn't restored after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
    			return dialog;
            case LOADING_TRACK_DIALOG_ID:
            {
    			// Indeterminate spinner; cancelling it stops a running task and removes the
    			// dialog, so the next showDialog creates it anew.
    			ProgressDialog progressDialog = new ProgressDialog(Audio605300.this);
    			dialog = progressDialog;

    			String message = getString(R.string.getting_track_info);

    			progressDialog.setMessage(message);
    			progressDialog.setIndeterminate(true);

    			progressDialog.setOnCancelListener
    			(
    				new DialogInterface.OnCancelListener()
    				{
    					@Override
    					public final void onCancel(DialogInterface dialog)
    					{
    						if (currentTask != null)
    						{
    							currentTask.cancel(true);
    							currentTask = null;
    	        				pendingItem = null;
    	        				removeDialog(LOADING_TRACK_DIALOG_ID);
    						}
    					}
    				}
    			);
            }
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView text;
        View heading;
        View line;

        switch (id)
        {
            case TRACK_INFO_DIALOG_ID:
            {
                // Runs only while the dialog is meant to show, using the cached view from
                // onCreateDialog.
                if (showingTrackInfo)
                {
                    if (trackInfoView != null)
                    {
                        text = trackInfoView.findViewById(R.id.title_text);
                        if (text != null)
                        {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                text.setText(trackInfoTitle);
                            else
                                text.setText(getString(R.string.track_has_no_title));
                        }

                        // Each optional section (artist, album, year, shoutcast, description)
                        // shows its heading, rule line and text together when its string is
                        // non-empty and hides all three otherwise.
                        heading = trackInfoView.findViewById(R.id.artist_heading);
                        line = trackInfoView.findViewById(R.id.artist_line);
                        text = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null)
                            {
                                text.setText(trackInfoArtist);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null)
                            {
                                text.setText(trackInfoAlbum);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null)
                            {
                                text.setText(trackInfoYear);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null)
                            {
                                text.setText(trackInfoShoutcast);
                                text.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                        {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (text != null)
                            {
                                text.setText(trackInfoDescription);
                                text.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after this layout pass has
                                // measured the new text, restoring the saved position.
                                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            if (heading != null)
                                heading.setVisibility(View.GONE);
                            if (line != null)
                                line.setVisibility(View.GONE);
                            if (text != null)
                                text.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case LOADING_TRACK_DIALOG_ID:
            {
                // onPrepareDialog runs on every showDialog, including when a managed dialog is
                // re-shown after recreation. The fetch therefore restarts from pendingItem, which
                // onSaveInstanceState keeps as "GettingTrackInfo". A spinner restored while the
                // playlist still loads waits for it: PLAYLIST_LOADED or PLAYLIST_EXPANDED shows it
                // again.
                final AudioItem item = pendingItem;
                // Live streams go to ShoutcastMetadataTask unless their uri last failed; other
                // items go to an asset or file task. Without a playlist nothing runs and the
                // branch below closes the spinner.
                if (item != null && playlist != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewTrackInfo(item.uri))
                        {
                            // pendingItem is set again because loadTrackInfo and the failure paths
                            // are what clear it.
                            pendingItem = item;
                            ItemLoadingTask.Callback callback = new ItemLoadingTask.Callback()
                            {
	                            @Override
								public final void onResult(PlaylistData playlistData)
	                            {
	                                if (playlistData != null)
	                                {
	                                    loadTrackInfo(item, playlistData);
	                                }
	                                else
	                                {
	                                    // A null result records the uri as failing, so the next
	                                    // request for that stream shows empty metadata instead;
	                                    // the toast names the uri.
	                                    lastBad7Html = item.uri;
	                                    currentTask = null;
	                                    pendingItem = null;
	
	                                    if (handler != null)
	                                    {
	                                        handler.post(new Runnable()
	                                        {
	                                            @Override
	                                            public final void run()
	                                            {
	                                                removeDialog(LOADING_TRACK_DIALOG_ID);
	
	                                                String message = getString
	                                                    (
	                                                        R.string.metadata_isnt_accepting_connections,
	                                                        item.uri
	                                                    );
	                                                Toast.makeText(Audio605300.this, message, Toast.LENGTH_LONG).show();
	                                            }
	                                        });
	                                    }
	                                }
	                            }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else
                            loadTrackInfo(item, PlaylistData.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        // For non-stream items a non-null result only confirms the file could be
                        // read; loadTrackInfo gets PlaylistData.empty(), so the dialog shows the
                        // item's title and description.
                        ItemLoadingTask.Callback callback = new ItemLoadingTask.Callback()
                        {
                            @Override
							public void onResult(PlaylistData loadedFile)
                            {
                                if (loadedFile != null)
                                {
                                    loadTrackInfo(item, PlaylistData.empty());
                                }
                                else
                                {
                                    currentTask = null;
                                    pendingItem = null;

                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(LOADING_TRACK_DIALOG_ID);

                                                String message = getString(R.string.metadata_unable_to_load_file, item.uri);
                                                Toast.makeText(Audio605300.this, message, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };

                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;
                            try
                            {
                                String fileName = item.uri;
                                String trackSource = playlist.folder;
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens "a.mp3". openFd throws IOException
                                // for a missing asset, handled below like a failed load.
                                String filePathString = trackSource != null && !"".equals(trackSource) ? trackSource + "/" + fileName : fileName;

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePathString)});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null)
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(LOADING_TRACK_DIALOG_ID);

                                            String message = getString(R.string.metadata_unable_to_load_file, item.uri);
                                            Toast.makeText(Audio605300.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                        else
                        {
                            // Other items are handed to FileMetadataTask by uri.
                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {	// Nothing to load, so just close the progress dialog
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(LOADING_TRACK_DIALOG_ID);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: if writing is now allowed, the remembered request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == Audio605300.REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                    requestRingtonePermission(pendingRequestCode, pendingRequestTrack);
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE makes this false; no manager at all
     * counts as a phone.
     */
    private boolean isPhone()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                return false;
        }
        return true;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solleLio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
                if ("com.solleLio.SetRingtoneService.ERROR".equals(action))
                {
                }
        }
    }

    /**
     * Checks storage, playlist, index and item, refuses live streams, and refuses ringtones on a
     * device without a phone type, then sends item, playlist folder and RingtoneManager type to
     * SetRingtoneService. Example: a tablet reporting PHONE_TYPE_NONE can set a notification sound
     * but gets the wifi toast for a ringtone.
     */
    private void setRingtone(int trackPosition, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition))
                    item = playlist.getItem(trackPosition);

                if (item != null)
                {
                    // A live stream can't be used as a sound
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText
                            (
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG
                            ).show();
                    }
                    else
                    {
                        if (isPhone() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.solleLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.solleLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws for anything else; the callers
     * here pass only those three.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    private static boolean isStorageMounted()
    {
        // External storage counts as usable only in the MEDIA_MOUNTED state, not the read-only
        // one.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Replaces the superclass behavior with nothing, since super isn't called.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Builds share text for one item. With a title, whichever of artist, album and year exist
     * follow in parentheses in that order, comma separated, and a remote item adds a space and its
     * uri; without a title the uri is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem)
    {
        String text;
        text = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear)
                {
                    String moreInfo = title + " (";
                    if (haveArtist)
                    {
                        moreInfo += artist;
                        if (haveAlbum)
                        {
                            moreInfo += ", " + album;
                            if (haveYear)
                                moreInfo += ", " + year;
                        }
                        else
                        if (haveYear)
                            moreInfo += ", " + year;
                    }
                    else
                    if (haveAlbum)
                    {
                        moreInfo += album;
                        if (haveYear)
                            moreInfo += ", " + year;
                    }
                    else
                    if (haveYear)
                        moreInfo += year;

                    moreInfo += ")";
                    title = moreInfo;
                }
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                text = title;
            }
            else
            {
                String fileName = audioItem.uri;
                if (fileName != null && fileName.length() > 0)
                    text = audioItem.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    @Override
    public void onClick(View v)
    {
        int id;

        if (v == null)
            return;

        id = v.getId();

        if (id == R.id.play)
        {
            // Play hands this playlist to the service and plays its current index, or 0 without a
            // playlist.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.solleLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);

                startService(i);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else
        if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        }
        else
        if (id == R.id.prev)
        {
            // When the service plays this playlist, previous and next are sent to it; otherwise
            // only the local index moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist())
            {
                Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistAdvanceType.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        if (id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.PlaylistMode mode = getShuffleMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else
        if (id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
            // each change.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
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
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh action view when the item exists; otherwise records the request so
     * onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and brings it in line with the service. Without a service
     * playing this playlist the bar is disabled and reset to 0:00 with the no_track title.
     * Otherwise a prepared service sets max, position, total time and possibly the title, and
     * starts the one-second updater while playing.
     */
    private void refreshSeekBar()
    {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null  ||  !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtonsVisible(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);

            if (audioService.isPrepared())
            {
                int position;

                seekBar.setMax(audioService.getDuration());

                // The service's title replaces the shown one when the title view was dropped (by
                // playTrackAt or onStop) or the current text is missing or the placeholder.
                if (trackTitleView == null  ||  (statusText == null  ||  statusText.equals(getString(R.string.no_track))))
                    setTrackTitle(audioService.getNowPlayingText());
                position = audioService.getCurrentPosition();
                // -1 from the service shows as 0 and 0:00, here and for the duration.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                position = audioService.getDuration();
                if (position != -1)
                {
                    setTimeTotal(TimeFormat.format(position));
                }
                else
                    setTimeTotal("0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
            else
                seekBar.setProgress(0);

            // Only user drags seek, and only on this playlist; the time text follows the drag
            // either way.
            seekBar.setOnSeekBarChangeListener
            (
                new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser  &&  audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                }
            );

            setPlayButtonsVisible(audioService.isPlaying());
        }
    }

    /**
     * Asks the manager to load Audio605300_playlist.json with a max age in milliseconds;
     * PlaylistManagerReceiver adopts the result on PLAYLIST_LOADED and expands from resources on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent update =
            new Intent
            (
                "com.solleLio.Audio605300.PlaylistManager.action.LOAD",
                null, this, Audio605300_PlaylistManager.class
            );

        update.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605300_playlist.json");
        update.putExtra("com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(update);
    }

    private void savePlaylist()
    {
        Intent save =
            new Intent
            (
                "com.solleLio.Audio605300.PlaylistManager.action.SAVE",
                null, this, Audio605300_PlaylistManager.class
            );

        save.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605300_playlist.json");
        // The playlist is published before startService, so it is already set when the SAVE intent
        // goes out.
        Audio605300_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    private void setPlayButtonsVisible(boolean musicPlaying)
    {
        boolean showPause;

        // Exactly one of play and pause is visible: pause only when the service plays and the
        // playlist is this screen's.
        showPause = musicPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            // SEQUENTIAL and unknown modes reset the icon with the inactive tint; SHUFFLE keeps
            // the icon and uses the active tint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            // OFF shows the plain icon in the inactive tint, ONE_TRACK the single-track icon and
            // ALL_TRACKS the plain icon, both in the active tint.
            switch (repeatMode)
            {
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

    private void showToast(String text)
    {
        if (text == null || text.length() <= 0)
            return;
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null)
        {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTimeTotal(String timeTotal)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(timeTotal);
    }

    private void setTimeCurrent(String timeCurrent)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeCurrent);
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is stored even when no title view exists, so the text still reaches
        // onSaveInstanceState.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void stopBlink()
    {
        // Forces the time text visible, since the timer may stop on its hidden phase; nothing
        // happens while the view hasn't been looked up.
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void resetProgress()
    {
        // Resets the bar and time text for a stopped player.
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    private boolean cachedFileExists(String fileName)
    {
        // Requires a bound cache service; the path comes from its getCachePath.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    // Carries the service's now-playing position over to the newly loaded playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a newly loaded playlist to the service while keeping the track it plays. When the
        // service already holds this screen's playlist object, only the player state is copied.
        // Otherwise a non-matching service playlist is left alone; a matching one supplies its
        // current index, or, when that index doesn't point at the service's current item, that
        // item's index in the new playlist by object and then by uri.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.checkState();

                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int nowPlayingIndex = servicePlaylist.getCurrentIndex();
                    if (nowPlayingIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem nowPlayingItem = audioService.getCurrentItem();
                        if (nowPlayingItem != null)
                        {
                            nowPlayingIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (nowPlayingIndex == -1)
                                nowPlayingIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                        }
                        else
                            nowPlayingIndex = -1;
                    }
                    // Example: service index -1 but now-playing uri "u" found at row 2 of the new
                    // list sets index 2; an index still -1 or out of range leaves the new
                    // playlist's index as it is.
                    if (newPlaylist.isValidIndex(nowPlayingIndex))
                        newPlaylist.setCurrentIndex(nowPlayingIndex);
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // With no service playlist at all, the new one is set without any index copying.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Maps player broadcasts onto the controls, ignoring every one of them unless the service
     * plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            int position;
            if ("com.solleLio.broadcast.STATE_CHANGED".equals(action))
            {
                String extraStr = intent.getStringExtra("com.solleLio.extra.STATE");
                intent.getIntExtra("com.solleLio.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(extraStr);
                switch (state)
                {
                    // Preparing shows the pause button and resets the time so the new track starts
                    // at 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        setPlayButtonsVisible(true);

                        stopBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayButtonsVisible(false);

                        stopBlink();

                        // A stopped player blanks the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshSeekBar();
                        setPlayButtonsVisible(true);

                        stopBlink();
                        break;
                    case Paused:
                        setPlayButtonsVisible(false);

                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            if ("com.solleLio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position pushes are ignored until refreshSeekBar has found the seek bar.
                    position = intent.getIntExtra("com.solleLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else
            if ("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.solleLio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the placeholder; with the player stopped a real title is
                // blanked instead, matching the Stopped handling.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                if (audioService != null  &&  audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                }

                setTrackTitle(text);
            }
            else
            if ("com.solleLio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.solleLio.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; the player state is left to later
                // broadcasts.
                String errorMessage = intent.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass that brings cache records in line with the cache preferences and with
     * playback. The activity field must be set before execute, and the Boolean result tells
     * onPostExecute whether any record changed so the list must redraw.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio605300 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            String file;
            boolean itemIsPlaying;
            boolean playingThisPlaylist;
            AudioItem curTrack;

            int numFiles;
            boolean completed;

            completed = false;

            if (activity.playlist == null || activity.audioCacheService == null)
                return completed;

            // Both preferences are read once per run.
            boolean amCaching = CachePrefs.isCacheEnabled();
            boolean amKeepingFilesOffline = CachePrefs.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
                // curTrack is the service's item only when it plays this playlist, and an empty
                // item otherwise, so no row counts as playing.
                playingThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                if (playingThisPlaylist)
                    curTrack = activity.audioService.getCurrentItem();
                else
                    curTrack = AudioItem.empty();

                numFiles = activity.playlist.size();
                for (int index = 0; index < numFiles && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        file = item.uri;

                        itemIsPlaying = item.matches(curTrack);

                        if (activity.audioCacheService.isTracked(file))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(file);

                            // A persistent record keeps persistence only while caching is on and
                            // its file exists; a downloaded, non-persistent one becomes persistent
                            // under the same test or is reset to NONE.
                            if (cacheItem.persistent)
                            {
                                if (!(amCaching && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setPersistent(file, false);
                                    completed = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (amCaching && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setPersistent(file, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                    }
                                    completed = true;
                                }
                            }
                            // state comes from the record fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued downloadable non-live items are queued
                            // again; a record still PLAYING or STREAMING for an item no longer
                            // playing becomes STOPPED.
                            if (amKeepingFilesOffline && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else
                                if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThisPlaylist || !itemIsPlaying))
                                {
                                    // No longer the playing item, so mark it stopped
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    completed = true;
                                }
                        }
                        // The playing row is marked STREAMING or PLAYING from the service, or
                        // PAUSED when paused.
                        if (playingThisPlaylist && itemIsPlaying)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PLAYING);
                                completed = true;
                            }
                            else
                                if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.PAUSED);
                                    completed = true;
                                }
                        }
                    }
                }
            }
            else
            {	// No audio service connected
                // Without a service only the persistence rules run; continue skips records that
                // need no change, so completed is set only for changed ones.
                numFiles = activity.playlist.size();
                for (int index = 0; index < numFiles && !isCancelled(); index++)
                {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item != null)
                    {
                        file = item.uri;

                        if (activity.audioCacheService.isTracked(file))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(file);

                            if (cacheItem.persistent)
                            {
                                if (amCaching && activity.cachedFileExists(cacheItem.fileName))
                                    continue;

                                activity.audioCacheService.setPersistent(file, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (amCaching && activity.cachedFileExists(cacheItem.fileName))
                                {
                                    activity.audioCacheService.setPersistent(file, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                            }
                            completed = true;
                        }
                    }
                }
            }
            return completed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The list redraws only when a record changed and the task wasn't cancelled.
            Boolean completed = (Boolean)result;

            if (!isCancelled() && completed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes: LOADED and EXPANDED adopt its
     * playlist, NOT_LOADED starts an expansion, and ERROR stops the spinner after a failed
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action;

            action = intent.getAction();

            boolean replacementWasNeeded = true;
            if ("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // replacementWasNeeded stays true only with a service whose playlist is null or
                // matches the current one; with no service it is false, so the audioService calls
                // below run only with a service connected.
                if (audioService == null
                    || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                {
                    replacementWasNeeded = false;
                }
                // Modes are read before playlist is replaced, so the saved choices carry over to
                // the new object.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist manager_playlist = Audio605300_PlaylistManager.getCurrentPlaylist();
                if (manager_playlist != null)
                {
                    playlist = manager_playlist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;

                    // syncServicePlaylist runs first, so the auto-play check in refreshAdapter
                    // compares against the service's playlist after any handover.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // A restored info request that couldn't start for lack of a playlist starts
                    // now, as showing the spinner again prepares it.
                    if (pendingItem != null && currentTask == null)
                    {
                        showDialog(LOADING_TRACK_DIALOG_ID);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is written back through the manager.
                    savePlaylist();
                    if (replacementWasNeeded)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else
                if ("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                {
                    // No saved playlist could be loaded, so it is rebuilt from resources.
                    expandPlaylist();
                }
                else
                    if ("com.solleLio.Audio605300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                    {
                        if (audioService == null
                            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))
                        {
                            replacementWasNeeded = false;
                        }

                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.PlaylistMode shuffleMode = getShuffleMode();
                        Playlist manager_playlist = Audio605300_PlaylistManager.getCurrentPlaylist();
                        if (manager_playlist != null)
                        {
                            playlist = manager_playlist;
                            playlist.repeatMode = repeatMode;
                            playlist.playlistMode = shuffleMode;

                            syncServicePlaylist(playlist);
                            refreshAdapter();
                            if (pendingItem != null && currentTask == null)
                            {
                                showDialog(LOADING_TRACK_DIALOG_ID);
                            }
                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());

                            if (replacementWasNeeded)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                            }
                        }
                        // The spinner stops even when the manager published no playlist.
                        stopRefreshAnimation();
                    }
                    else
                        if ("com.solleLio.Audio605300.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                            String strStatus = intent.getStringExtra("com.solleLio.PlaylistManager.extra.STATUS");
                            if (strStatus != null)
                            {
                                // An unknown status string makes valueOf throw. Saving and loading
                                // errors change nothing on screen; only an expansion error stops
                                // the spinner.
                                PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                                switch (status)
                                {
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
}
