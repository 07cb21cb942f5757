/*
 * Drives an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls, backed by a bound AudioService. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by the
 * Audio605302_PlaylistManager service. That service answers with local broadcasts and hands the
 * list over through its static current playlist. onStart binds the service and registers the
 * receivers; onStop saves the list, unbinds and unregisters them. onServiceConnected reconciles
 * the local list with the service's list and runs any pending auto-play, and most controls reach
 * the service only while both lists match.
 */
package com.solleLio;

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
 * Acts as click listener for every music control, and as track-click listener and context-menu
 * creator for the rows of the PlaylistAdapter it creates. State is split between fields for
 * playback, permission requests and the track-info dialogs, and survives recreation through the
 * instance-state Bundle and two preference files.
 */
public class Audio605302 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuCreator
{
    private static boolean flagEnabled = true;

    /**
     * Obtained once in onCreate. The three receivers are registered on it in onStart and removed
     * in onStop, so they only hear broadcasts sent inside this process while the activity is
     * started.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set only by onToolbarSwatchReady when it receives a real background color, and applied to
     * the music-controls bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is saved across recreation, and several paths compare
     * it with the no_track string to decide whether a newer service text may replace it.
     */
    private String statusText;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable()
    {
        return helper.check(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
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
        return getString(R.string.Audio605302_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The list the adapter shows. It is built in onCreate and replaced by the manager's list on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED. onServiceConnected swaps it for the service's own
     * instance when the two match, after which index changes are shared with the service. It may
     * be null while a load is running.
     */
    private Playlist playlist;
    /**
     * Set when a refresh spinner is wanted before refreshMenuItem exists; onCreateOptionsMenu then
     * starts the spinner, and startRefreshAnimation clears the flag. It is kept in the instance
     * state so a running spinner survives rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; when false, onCreateOptionsMenu removes the refresh item
     * and forgets refreshMenuItem.
     */
    private boolean needRefreshAction;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 marks an unset color; onCreate replaces it with the app default before it is used for the
     * share fallback text.
     */
    int themeColor = -1;

    /**
     * Ringtone request code (1 ringtone, 2 notification sound, 3 alarm) and track index, held
     * while a permission dialog or the system settings screen is open. -1 in both means nothing is
     * pending, and onActivityResult continues only when both are set.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;

    /**
     * Whether the track resources describe a playlist that Audio605302_PlaylistManager must
     * expand. It chooses between going through the manager and building the list synchronously,
     * and whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistIsExpandable;
    /**
     * When true and no autoPlayTrack is set, the first track is played once the playlist and
     * service are both ready; refreshPlaylistView and onServiceConnected clear it after one
     * attempt.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when the activity is retained for a configuration change and reset in onPause.
     */
    private boolean configChanging;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected and after unbinding in onStop, so every use checks it for null instead
     * of relying on serviceBound.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * Colors used to tint the controls until applyToolbarTint replaces them with theme or swatch
     * colors. The shuffle and repeat indicators use accentColor when off and iconColor when on.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;
    /**
     * onStart binds only when both flags are false, so a second onStart during a pending bind does
     * not bind twice; onStop unbinds when either is true and clears both. playTrackAt also binds
     * when serviceBound is false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Switches for the context-menu entries; each entry is added and handled only while its flag
     * is true. shareButtonVisible separately decides whether the toolbar share item stays in the
     * options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareButtonVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set when cacheConnection connects. While it is null, cache actions from the context menu
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Phase of the blinking current-time text, flipped on each blinker run.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so it posts to the thread that created it; dialog changes coming
     * from background callbacks go through it.
     */
    private final Handler handler = new Handler();
    private AudioCacheStatusListener cacheStatusListener;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    private int displayRotation = -1;
    /**
     * Track to play once after a fresh launch, read from the AutoPlayTrack extra; -1 means none.
     * Whichever of refreshPlaylistView and onServiceConnected first sees both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio605302_activity_title);

        // The music controls are inflated into the stub. With NO_ID the inflated root
        // keeps the id from its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflaterResult = stub.inflate();
            if (inflaterResult == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are kept in fields so setPlayPauseVisibility can toggle them later without
        // searching again. Any control missing from the layout is simply left without a listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // Unlike the buttons, the list view is used without a null check, so the layout must
        // contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, which lets it skip a full layout
        // pass on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the theme color has not been set yet.
        if (themeColor == -1)
        {
            themeColor = AppColors.getDefaultColor(this);
        }


        // Set when a track-info fetch was running at save time. Together with showingTrackInfo it
        // makes the playlist load below pass a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;

        // Reads back what onSaveInstanceState wrote, under the same keys; keys that were never
        // written come back as false, null or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the restored title text immediately instead of waiting for the service.
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent receivedIntent = getIntent();
        // A recreated screen has had its auto-play already, so the extra is read once.
        if (receivedIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // Three cases: manager idle and list expandable loads the saved file; manager idle and
        // list not expandable builds the list now; manager busy waits for its broadcast and only
        // restores the flags and spinner.
        if (!Audio605302_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistIsExpandable = Playlist.isExpandable(
                this, R.array.Audio605302_track_types, R.array.Audio605302_track_files);
            if (playlistIsExpandable)
            {
                needRefreshAction = true;
                // Maximum age passed to the manager: 0 while track info is being restored or
                // shown, otherwise DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
                long milliseconds = restoringTrackInfo || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFromFile(milliseconds);
            }
            else
            {
                // Builds the list synchronously from four parallel resource arrays (files, titles,
                // descriptions, types), with the stored shuffle and repeat modes and the same id
                // string that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio605302/playlist_3";
                Playlist.PlaylistExpander tracksExpander = expander
                    .fromResources(this,
                        R.array.Audio605302_track_files, R.array.Audio605302_track_titles,
                        R.array.Audio605302_track_descriptions, R.array.Audio605302_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.playlistMode = getPlaylistMode();
                tracksExpander.repeatMode = getRepeatMode();
                // expandPlaylist sets the same owner, so lists built either way carry the class name.
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                // On a first creation audioService is still null, so refreshPlaylistView only
                // fills the adapter and auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a fresh creation recomputes the flags here; after recreation the values
            // restored from the Bundle stand.
            if (savedInstanceState == null)
            {
                playlistIsExpandable = Playlist.isExpandable(
                    this, R.array.Audio605302_track_types, R.array.Audio605302_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio605302_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        if (disp != null)
        {
            displayRotation = disp.getRotation();
        }

        // -1 takes the icon color from the toolbar theme; a later onToolbarSwatchReady may replace
        // it.
        applyToolbarTint(-1);

    }

    /**
     * A color of -1 takes the icon color from the toolbar theme; any other value is used as the
     * icon color directly. If the theme has no toolbar theme, iconColor keeps its previous value.
     * The accent color falls back to the icon color. Shuffle and repeat use the accent color;
     * every other control uses the icon color.
     */
    private void applyToolbarTint(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
            }
        }
        else
        {
            iconColor = color;
        }
        accentColor = iconColor;
        int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            accentColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), iconColor);
        }

        // Views absent from the inflated controls are skipped; the title and both time texts get
        // iconColor as their text color.
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(iconColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background color of -1 keeps the current background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        // textColor is passed unchanged, so a textColor of -1 also means the theme's icon color.
        applyToolbarTint(textColor);
    }

    /**
     * Returns "audio_event": the lower-cased "Audio" followed by "_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the service if needed, and the START action and PLAYER_TYPE 0
        // ride on the bind intent. serviceBinding is set first, so it already blocks a second bind
        // before onServiceConnected runs.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.solleLio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop nulls them after unregistering, so each
        // start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            // Playback broadcasts from AudioService: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("com.solleLio.broadcast.STATE_CHANGED");
            filter.addAction("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.solleLio.broadcast.POSITION_CHANGED");
            filter.addAction("com.solleLio.broadcast.TRACK_CHANGED");
            filter.addAction("com.solleLio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.solleLio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.solleLio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            // Results of the LOAD, EXPAND and SAVE requests this activity sends to
            // Audio605302_PlaylistManager.
            IntentFilter filter = new IntentFilter("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.solleLio.Audio605302.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(
                    playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the idle state: a disabled seek bar, zero times
        // and the no_track text.
        updateControls();


    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return. An EXPANDED status expands again from
        // resources, a SAVED status reloads the saved file with a one-day maximum age, and any
        // other status leaves the list as it is.
        if (playlistIsExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus status = Audio605302_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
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
        // Saves the list scroll position and playback state on every pause, so restoreListPosition
        // can return to the same row.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, adLayout);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Saves the list only when the manager is not already saving or expanding it.
        if (playlistIsExpandable && !Audio605302_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // cancel(true) also interrupts the background thread if the task is running.
        if (playlistCacheTask != null)
        {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Unbinds when bound or still binding. Both flags are cleared so that onStart binds again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // The cached views are dropped; updateControls and setStatusText look them up again, and a
        // null trackTitleView makes updateControls refresh the title from the service.
        trackTitleView = null;
        seekBar = null;

        // Collapses the spinner and clears startProgressWhenReady, so a later menu creation does
        // not restart it.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancels any running track-info fetch and clears the pending item and the service
        // reference before the activity goes away.
        if (itemLoadingTask != null)
        {
            itemLoadingTask.cancel(true);
            itemLoadingTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is being recreated for a configuration change; onPause
        // resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Writes the keys onCreate reads back. GettingTrackInfo is written only when a fetch is
        // pending, so its absence on restore means none was running.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfo != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks Audio605302_PlaylistManager to expand the track resources into a playlist and save it
     * to Audio605302_playlist.json. The expander here carries only id, source, modes and owner,
     * and is stored as the manager's current playlist before the service starts; the resource ids
     * travel as extras. The finished list comes back with PLAYLIST_EXPANDED, which stops the
     * spinner started here.
     */
    private void expandPlaylist()
    {
        Intent i = new Intent("com.solleLio.Audio605302.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio605302_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio605302/playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playlistMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio605302_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra("com.solleLio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio605302_track_files);
        i.putExtra("com.solleLio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio605302_track_titles);
        i.putExtra("com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio605302_track_descriptions);
        i.putExtra("com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio605302_track_types);
        i.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605302_playlist.json");
        i.putExtra("com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as track-click listener and
     * context-menu creator, and afterwards only swaps the playlist in. It then restores the saved
     * scroll position and, when both the playlist and the service exist, tries a pending
     * auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio605302));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only if the service is stopped, or paused on a different list; a paused
        // matching list is left alone. autoPlayTrack wins over pendingAutoPlay, and both are
        // cleared after one attempt. Example: autoPlayTrack 2 with the service paused on this same
        // list plays nothing and still resets autoPlayTrack to -1.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            }
            else if (pendingAutoPlay)
            {
                Playlist serviceList = audioService.getPlaylist();
                boolean sameList = playlist.matches(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    @Override
    public final void onTrackClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        eventName(); getActivityTitleForAnalytics();
    }

    /**
     * Marks the track current in the local list. If the adapter has an item there and the service
     * is bound, it hands the list to the service and starts it with the play action and
     * TRACK_INDEX; without an item or a service only the local index changes.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
        {
            audioItem = adapter.getItem(position);
        }
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);

                // Playback starts from the beginning and is not paused after preparation.
                audioService.startPosition = 0;
                audioService.setPlayPausedAfterPrepared(false);
                // startService keeps the service running beyond the binding, so playback continues
                // after onStop unbinds.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.solleLio.extra.TRACK_INDEX", position);
                startService(intent);
                // A null title view makes the next updateControls take the title from the service.
                trackTitleView = null;
                // If not bound yet, binds with the same intent; onServiceConnected then updates
                // the controls.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences()
    {
        // Preferences file for the shuffle and repeat modes, named "com.solleLio.AudioActivity";
        // any code in the app that opens the same name shares these values.
        return getSharedPreferences("com.solleLio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then stores it
     * under REPEAT_MODE with a synchronous commit so getRepeatMode sees it at once. A null or
     * empty toast text, as sent from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local list each time. The service's list is shuffled
     * only when there is no local list or hasSameOrder reports a different order from the local
     * one. The mode is then stored under PLAYLIST_MODE with a synchronous commit.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toast)
    {
        if (playlist != null)
        {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE)
            {
                boolean needShuffle = false;
                if (playlist == null)
                {
                    if(playlist == null ? true : !servicePlaylist.hasSameOrder(playlist))
                    {
                        needShuffle = true;
                    }
                }
                else if (!servicePlaylist.hasSameOrder(playlist))
                {
                    needShuffle = true;
                }
                if (needShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0)
        {
            showToast(toast);
        }
    }

    /**
     * Lookup order: stored preference, then the local playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode loadedMode = loadRepeatMode();
        if (loadedMode == null)
        {
            if (playlist != null)
            {
                loadedMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                loadedMode = audioService.getRepeatMode();
            }
            else
            {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }

    /**
     * Same lookup order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist.PlaylistMode loadedMode = loadPlaylistMode();
        if (loadedMode == null)
        {
            if (playlist != null)
            {
                loadedMode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                loadedMode = audioService.getPlaylistMode();
            }
            else
            {
                loadedMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return loadedMode;
    }

    /**
     * Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if the
     * stored text is not a RepeatMode constant name, so only mode.name() values may be written
     * under REPEAT_MODE.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences settings = getAppPreferences();
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rule for PLAYLIST_MODE, with SEQUENTIAL as the default.
     */
    private Playlist.PlaylistMode loadPlaylistMode()
    {
        SharedPreferences settings = getAppPreferences();
        return settings != null ? Playlist.PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences(MODE_PRIVATE) is this activity's own file, separate from the file used by
     * getAppPreferences.
     */
    private void restoreListPosition()
    {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // Defaults to 0, the top of the list, before anything has been saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row under listIndex in this activity's own preferences and,
     * when a playlist exists, its player state name and current index. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Runs after onCreate, so a spinner requested earlier is started here through
        // startProgressWhenReady.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When shareButtonVisible is set, the share item is forced onto the toolbar with the share
        // icon; otherwise it is removed.
        if (shareButtonVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is kept only while the refresh action is wanted; while it is null,
        // startRefreshAnimation just records the request.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entries that match the current modes each time the menu opens. Any
        // playlist mode other than SEQUENTIAL checks shuffle_mode_on; the repeat entry defaults to
        // repeat_mode_off.
        int menuItemId;
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItemId = R.id.shuffle_mode_on;
                if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    menuItemId = R.id.shuffle_mode_off;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                menuItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Items handled here return true; any other item goes to the superclass.
        boolean handled = false;
        switch (menuItem.getItemId())
        {
            // Repeat entries do nothing without a playlist and then fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
            {
                // The scroll position is saved before the manager rebuilds the list.
                savePlaybackState();
                expandPlaylist();
                eventName(); getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share:
            {
                // Prefers the service's now-playing text, adding the uri for remote items. Without
                // a track it uses the local current item. The app name is used when nothing
                // else gives text.
                String listeningText = "";
                // Example: a prepared service with now-playing text "Song" and a remote current
                // item gives the listening_to text for "Song", a space, then the item uri. A local
                // item adds no uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        listeningText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (listeningText.length() > 0)
                        {
                            listeningText += " ";
                        }
                        listeningText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = buildListeningText(audioItem);
                }

                if (listeningText.length() == 0)
                {
                    listeningText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // handled stays false, so these selections also reach the superclass after the mode is
            // set.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
                // Without a bound service stop does nothing but is still reported as handled.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True only while bound and while the local list matches the service's list. It gates
     * seeking, prev/next and broadcasts.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void createContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        // Each entry's group id names the action (6 track info, 1 ringtone, 2 notification sound,
        // 3 alarm, 4 share), and its item id carries the track index, which onContextItemSelected
        // reads back. An invalid index adds nothing; a null item gets the generic title and no
        // info entry.
        if(playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneEnabled && hasTelephony())
            {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Dispatches on the group id, with the track index taken from the item id; an item id of
        // -1 goes to the superclass. Groups 11 to 19 act on playback and the audio cache, 1 to 4
        // on ringtones and sharing, and 6 opens the track-info progress dialog.
        boolean handled = true;

        int selectedTrackIndex = item.getItemId();
        if (selectedTrackIndex != -1)
        {
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                    if (audioItem != null)
                    {
                        gettingTrackInfo = audioItem;
                        // onPrepareDialog for dialog 3 starts the fetch for gettingTrackInfo.
                        showDialog(3);
                    }
                }
            }
            else
            {
                Intent shareIntent;
                switch (groupId)
                {
                    default:
                        handled = super.onContextItemSelected(item);
                        break;

                    case 18:
                    {
                        if (audioService != null && playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean matchingPlaylist = playlist.matches(servicePlaylist);
                            // A track counts as current only if the local list matches the
                            // service's list and its current index is this track.
                            boolean trackIsCurrent = matchingPlaylist && playlist.isCurrentIndex(selectedTrackIndex);
                            boolean processed = false;
                            // The current track is restarted from 0 and its cached size reset. Any
                            // other track only has its cached size reset, which needs the cache
                            // service. The rows are redrawn only if one of these happened.
                            if (trackIsCurrent)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPausedAfterPrepared(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                {
                                    String trackUri = playlist.getUri(selectedTrackIndex);
                                    audioCacheService.setFileSize(trackUri, 0);
                                }
                                processed = true;
                            }
                            else if (audioCacheService != null)
                            {
                                String trackUri = playlist.getUri(selectedTrackIndex);
                                audioCacheService.setFileSize(trackUri, 0);
                                processed = true;
                            }
                            if (processed)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    case 17:
                    {
                        if (audioService != null && playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean matchingPlaylist = playlist.matches(servicePlaylist);
                            boolean trackIsCurrent = matchingPlaylist && playlist.isCurrentIndex(selectedTrackIndex);
                            // Stops playback only when this row is the service's current track.
                            if (trackIsCurrent)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPausedAfterPrepared(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                        break;
                    }

                    case 16:
                    {
                        if (audioService != null && playlist != null)
                        {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            boolean matchingPlaylist = playlist.matches(servicePlaylist);
                            boolean trackIsCurrent = matchingPlaylist && playlist.isCurrentIndex(selectedTrackIndex);
                            // Pauses only when this row is the service's current track.
                            if (trackIsCurrent)
                            {
                                audioService.startPosition = 0;
                                audioService.setPlayPausedAfterPrepared(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                        break;
                    }

                    case 15:
                    {
                        // Groups 15 and 14 both start the selected track.
                        playTrackAt(selectedTrackIndex);
                        eventName(); getActivityTitleForAnalytics();
                        break;
                    }

                    case 14:
                    {
                        playTrackAt(selectedTrackIndex);
                        eventName(); getActivityTitleForAnalytics();
                        break;
                    }

                    case 13:
                        // Cancelling a download needs the bound cache service; without it this
                        // does nothing.
                        if (playlist != null && audioCacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                            if (audioItem != null)
                            {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    case 12:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                            if (audioItem != null)
                            {
                                // Only downloadable, non-live items are queued; without a bound
                                // cache service a DOWNLOAD intent with AUTOPLAY false starts the
                                // service instead.
                                boolean isCacheable = audioItem.isDownloadable();
                                boolean isStream = audioItem.type.isLiveStream();
                                if (isCacheable && !isStream)
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    }
                                    else
                                    {
                                        Intent startIntent = new Intent("com.solleLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        startIntent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);
                                        startIntent.putExtra("com.solleLio.extra.AUTOPLAY", false);
                                        startService(startIntent);
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 11:
                    {
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                            if (audioItem != null)
                            {
                                boolean isCacheable = audioItem.isDownloadable();
                                boolean isStream = audioItem.type.isLiveStream();
                                if (isCacheable && !isStream)
                                {
                                    // Download then play: a PLAY intent for AudioService is
                                    // wrapped in a PendingIntent and handed to the cache service
                                    // with autoplay set. Each PendingIntent gets a fresh request
                                    // code from PendingIdGenerator, so the system does not merge
                                    // it with an earlier one whose intent compares equal.
                                    int requestCode = PendingIdGenerator.next();
                                    Playlist localPlaylist = playlist;
                                    String trackTitle = audioItem.title;

                                    Intent intent = new Intent(
                                        "com.solleLio.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.solleLio.extra.TRACK_INDEX", selectedTrackIndex);
                                    intent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);

                                    if (localPlaylist != null)
                                    {
                                        intent.putExtra("com.solleLio.extra.PLAYLIST_ID", localPlaylist.id);
                                    }

                                    intent.putExtra("com.solleLio.extra.PLAYLIST_MANAGER_PREFIX", Audio605302_PlaylistManager.getActionPrefix());

                                    if (trackTitle != null && !trackTitle.isEmpty())
                                    {
                                        intent.putExtra("com.solleLio.extra.TITLE", trackTitle);
                                    }

                                    // A second PendingIntent wraps the manager's load intent for
                                    // Audio605302_playlist.json and travels as the
                                    // PLAYLIST_LOAD_INTENT extra.
                                    Intent loadIntent = Audio605302_PlaylistManager.createLoadIntent(this, "Audio605302_playlist.json");
                                    intent.putExtra("com.solleLio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, PendingIdGenerator.next(), loadIntent, 0));
                                    PendingIntent audioIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                    if (audioIntent != null)
                                    {
                                        if (audioCacheService != null)
                                        {
                                            audioCacheService.startDownload(audioItem.uri, false, true, audioIntent);
                                        }
                                        else
                                        {
                                            Intent startIntent = new Intent("com.solleLio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            startIntent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);
                                            startIntent.putExtra("com.solleLio.extra.AUTOPLAY", true);
                                            startIntent.putExtra("com.solleLio.extra.AUTOPLAY_INTENT", audioIntent);
                                            startService(startIntent);
                                        }
                                        eventName(); getActivityTitleForAnalytics();
                                    }
                                    else
                                    {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    }

                    case 19:
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                            if (audioItem != null)
                            {
                                // Deletes the cached copy directly when bound, else through a
                                // DELETE intent to AudioCacheService.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.deleteCached(audioItem.uri);
                                }
                                else
                                {
                                    Intent startIntent = new Intent("com.solleLio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("com.solleLio.extra.FROM_URI", audioItem.uri);
                                    startService(startIntent);
                                }
                            }
                        }
                        break;

                    case 1:
                        // With WRITE_SETTINGS already allowed the flow goes straight to the
                        // storage permission. Otherwise the user is first asked to open the system
                        // settings screen, and onActivityResult resumes with the same pending code
                        // and track.
                        if (ringtoneEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestWriteStorage(1, selectedTrackIndex);
                            }
                            else
                            {
                                requestWriteSettings(1, selectedTrackIndex);
                            }
                        }
                        break;

                    case 2:
                        if (notificationEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestWriteStorage(2, selectedTrackIndex);
                            }
                            else
                            {
                                requestWriteSettings(2, selectedTrackIndex);
                            }
                        }
                        break;

                    case 3:
                        if (alarmEnabled)
                        {
                            if (canWriteSettings())
                            {
                                requestWriteStorage(3, selectedTrackIndex);
                            }
                            else
                            {
                                requestWriteSettings(3, selectedTrackIndex);
                            }
                        }
                        break;

                    case 4:
                        if (shareEnabled)
                        {
                            // Shares one track's listening text; without a playlist or item a
                            // toast explains instead.
                            shareIntent = null;
                            if (playlist != null)
                            {
                                AudioItem audioItem = playlist.getItem(selectedTrackIndex);
                                if (audioItem != null)
                                {
                                    String listeningText = buildListeningText(audioItem);
                                    if (listeningText.length() == 0)
                                    {
                                        listeningText = getString(R.string.listening_to, AppColors.getAppName(this, themeColor));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
                            if (shareIntent != null)
                            {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                }
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Records the ringtone code and track, then sets the ringtone at once if storage permission is
     * granted. Otherwise it asks for WRITE_EXTERNAL_STORAGE, using the same code 1 to 3 as the
     * permission request code, after an explanation dialog when Android says one should be shown.
     * onRequestPermissionsResult completes the request.
     */
    private void requestWriteStorage(int requestCode, int selectedTrackIndex)
    {
        pendingRequestCode = requestCode;
        pendingRequestTrack = selectedTrackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Dismissing the explanation with back or an outside touch clears the pending
                // request.
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                };

                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK asks for the permission with the stored code; Cancel and any other
                        // button clear it.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio605302.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };
                showConfirm(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case 1:
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(selectedTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set, since no result callback follows.
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; closing without
     * a button goes to the cancel listener.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * An empty grantResults array, which Android
     * delivers for an interrupted request, counts as denied. The pending request is cleared on
     * every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The track comes from pendingRequestTrack, recorded before the request was
                    // made.
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * Shows a confirmation and, on OK, opens Settings.ACTION_MANAGE_WRITE_SETTINGS for the package
     * with request code 50; onActivityResult checks canWriteSettings again and continues. The
     * pending code and track are stored before the dialog shows, so every button path sees them.
     */
    private void requestWriteSettings(int requestCode, int selectedTrackIndex)
    {
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        };

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.solleLio"));
                        startActivityForResult(i, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        pendingRequestCode = requestCode;
        pendingRequestTrack = selectedTrackIndex;

        showConfirm(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission to check, so it counts as
     * granted.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Updates the controls from AudioService broadcasts. Every broadcast is dropped while the
     * local list does not match the service's list, so a service playing another list leaves this
     * screen idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isCurrentPlaylist())
            {
                return;
            }

            if ("com.solleLio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Moves the seek bar and the current time text to the reported position.
                    int seekPosition = intent.getIntExtra("com.solleLio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.solleLio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.solleLio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and a real title is already shown. Example: a stopped service,
                // statusText "Song" and new text "Other" give an empty title.
                boolean displayUnknown = (nowPlaying == null || nowPlaying.length() == 0);
                if (displayUnknown)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                if (!displayUnknown && audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setStatusText(nowPlaying);
            }
            else
            {
                if ("com.solleLio.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.solleLio.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.solleLio.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setStatusText(errorMessage);
                    }
                }
                else if ("com.solleLio.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.solleLio.extra.STATE");
                    intent.getIntExtra("com.solleLio.extra.PLAYER_TYPE", 0);
                    // STATE must hold a PlayerState constant name; a missing or unknown value
                    // makes valueOf throw.
                    AudioService.PlayerState playerStateEnum = AudioService.PlayerState.valueOf(stateName);
                    switch (playerStateEnum)
                    {
                        // Playing refreshes the controls, which also restarts the once-a-second
                        // progress updates.
                        case Playing:
                            updateControls();
                            setPlayPauseVisibility(true);
                            stopBlink();
                            break;

                        // Paused starts blinking the current time; Playing, Stopped and Preparing
                        // stop it.
                        case Paused:
                            setPlayPauseVisibility(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;

                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before the reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            setPlayPauseVisibility(false);
                            stopBlink();
                            // A real title is cleared, but an existing no_track text is kept.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setStatusText("");
                            }
                            break;

                        case Preparing:
                            if (audioService != null)
                            {
                                setStatusText(audioService.getNowPlayingText());
                            }
                            setPlayPauseVisibility(true);
                            stopBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Rows are redrawn after every state change, so they can show the new playing
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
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
            {
                boolean isError = "com.solleLio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's answers: a loaded or expanded list replaces the local one, a missing
     * saved file triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the local list is replaced: the service takes the new list when
                // it has none or its list matches the old local one.
                boolean usePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                // The list arrives through the manager's static slot, not the intent; a null slot
                // leaves everything unchanged.
                Playlist managedPlaylist = Audio605302_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    // The stored shuffle and repeat modes override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A track-info request restored across recreation waits for the playlist; it
                    // is shown now unless a fetch is already running.
                    if (gettingTrackInfo != null && itemLoadingTask == null)
                    {
                        showDialog(3);
                    }
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved straight back, so the file carries the current
                    // modes.
                    savePlaylist();
                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service on this list resumes the blinking time.
                    if (audioService != null && isCurrentPlaylist())
                    {
                        AudioService.PlayerState state = audioService.getPlayerState();
                        if (state == AudioService.PlayerState.Paused && blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
                return;
            } else if ("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Without a usable saved file the list is built again from the resources.
                expandPlaylist();
                return;
            } else if ("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean usePlaylist = audioService != null;
                if (audioService != null)
                {
                    // Hand the new playlist to the service only when it already plays the same one
                    Playlist sp = audioService.getPlaylist();
                    if (sp != null)
                    {
                        usePlaylist = sp.matches(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode playlistMode = getPlaylistMode();
                Playlist managedPlaylist = Audio605302_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null)
                {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (gettingTrackInfo != null && itemLoadingTask == null)
                    {
                        showDialog(3);
                    }
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (usePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager's slot was empty.
                stopRefreshAnimation();
                return;
            } else if ("com.solleLio.Audio605302.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){}
            else if ("com.solleLio.Audio605302.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solleLio.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws on a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its current track. If the service's list is a
     * different object that does not match newPlaylist, the service keeps its own list. Otherwise
     * the service's current item is located in newPlaylist, the service's player state is copied
     * onto it, and the service receives it with start position 0. A service without a list just
     * receives newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // Both callers have already assigned playlist = newPlaylist, so this checks
                // whether the service already holds the new object, in which case no index needs
                // mapping.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // Find the service's current item in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service index is trusted only if it still points at the service's
                    // current item; otherwise the item is searched with indexOf, then by uri.
                    // Example: service index 3 holds X while Y plays; Y found at 5 in newPlaylist
                    // makes 5 current.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // An index that was not found (-1) leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * cache path for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * True while the track-info dialog is meant to be visible; the dialog's OK and cancel clear
     * it, and it is saved with the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track-info dialog; a null or empty text hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
     * as a Parcelable and restored after recreation.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running metadata fetch; cancelled by the progress dialog's cancel and in onDestroy.
     */
    ItemLoadingTask itemLoadingTask;
    /**
     * Saved and restored with the instance state and compared with item uris in isNewTrackInfo;
     * volatile makes each write visible to other threads at once.
     */
    volatile String lastBad7Html;
    /**
     * Content view of dialog 2, inflated when that dialog is created and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;

    /**
     * Fills the info fields from the item and the fetched data, then opens dialog 2 in place of
     * the progress dialog. The work is posted to the handler created with this activity, because
     * the FileMetadataTask listener calls this method directly.
     */
    void showTrackInfo(AudioItem audioItem, PlaylistData playlistData)
    {
        itemLoadingTask = null;
        gettingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);
                    // Compared with != against PlaylistData.empty(), so this is a reference check.
                    if (playlistData != null && playlistData != PlaylistData.empty())
                    {
                        String eolString = System.getProperty("line.separator");
                        if (playlistData.getStreamTitle().length() > 0)
                        {
                            // Example: title "Song" and stream title "Live" give "Song", two line
                            // separators, then "Live".
                            trackInfoTitle = audioItem.title + eolString + eolString
                                + playlistData.getStreamTitle();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the listener, peak, maximum and
                        // bitrate lines follow, one per line.
                        trackInfoShoutcast = (playlistData.status != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                                + eolString
                            + getString(R.string.metadata_current_listeners,
                            playlistData.currentListeners, playlistData.uniqueListeners)
                                + eolString
                            + getString(R.string.metadata_peak_listeners,
                            playlistData.peakListeners)
                                + eolString
                            + getString(R.string.metadata_max_listeners,
                            playlistData.maxListeners)
                            + eolString
                            + getString(R.string.metadata_bitrate,
                            playlistData.bitrate)
                        ;
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so those sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Opening dialog 2 right after removing dialog 3 swaps the spinner for the
                    // result.
                    showDialog(2);
                    isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBad7Html. Example: a null uri gives false; uri
     * "a" with lastBad7Html null gives true.
     */
    private boolean isNewTrackInfo(String uri)
    {
        if (uri != null && !uri.equals(lastBad7Html))
        {
            return true;
        }
        return false;
    }
    /**
     * Builds the managed dialogs: 3 is the indeterminate progress dialog shown while metadata
     * loads, 2 is the track-info dialog. The framework caches a created dialog by id until
     * removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops a running fetch and forgets the pending item.
                        if (itemLoadingTask != null)
                        {
                            itemLoadingTask.cancel(true);
                            itemLoadingTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Inflated with no parent; the AlertDialog hosts it as its custom view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // Both closing paths clear showingTrackInfo, so a later save records the
                        // dialog as closed.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the sections from the
     * trackInfo fields; for dialog 3 it starts the metadata fetch for gettingTrackInfo, so each
     * reopening of the spinner starts the work again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title falls back to track_has_no_title.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider line and text are shown together only when its
                // text is non-empty, and hidden together otherwise.
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }

                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }

                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }

                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }

                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after layout, when the restored offset
                        // fits the content; it only happens when a description is shown.
                        final ScrollView sv = trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null)
                        {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied to a local, so the callbacks keep it after the field is cleared.
            // A spinner restored while the playlist still loads waits for it: PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED shows it again.
            final AudioItem item = gettingTrackInfo;
            if (item != null && playlist != null)
            {
                // Live streams: a uri that isNewTrackInfo accepts starts a ShoutcastMetadataTask;
                // otherwise the dialog opens at once with empty data.
                if (item.type.isLiveStream())
                {
                    if (isNewTrackInfo(item.uri))
                    {
                        gettingTrackInfo = item;
                        // The error path clears the pending state, then posts a toast naming the
                        // uri and removes the spinner.
                        final Runnable errorRunnable = new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                itemLoadingTask = null;
                                gettingTrackInfo = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            String errorMessage = getString(R.string.error_unable_to_read_url_metadata_for_track, item.uri);
                                            showToast(errorMessage);
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        ItemLoadingTask.Callback listener = new Audio605302ShoutcastCallback(this, item, errorRunnable);

                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(listener);
                        // Recorded so the dialog's cancel and onDestroy can cancel it.
                        itemLoadingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, PlaylistData.empty());
                    return;
                }
                // Files and assets share one callback: success goes to showTrackInfo, which posts
                // its own UI work, and an error is posted twice through the handler before it
                // shows a toast and removes the spinner.
                gettingTrackInfo = item;
                ItemLoadingTask.Callback fileLoadListener = new ItemLoadingTask.Callback()
                {
                    @Override
                    public final void onResult(PlaylistData playlistData)
                    {
                        itemLoadingTask = null;
                        gettingTrackInfo = null;
                        showTrackInfo(item, playlistData);
                    }

                    @Override
                    public final void onError(String detail, int code)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                itemLoadingTask = null;
                                gettingTrackInfo = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            String errorMessage = getString(R.string.error_unable_to_read_file,
                                                item.uri);
                                            showToast(errorMessage);
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        });
                    }
                };
                if (item.isAsset())
                {
                    AssetMetadataTask loader = new AssetMetadataTask(fileLoadListener);
                    itemLoadingTask = loader;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Items inside a playlist folder are opened at folder/uri; for example
                        // folder "music" and uri "a.mp3" open "music/a.mp3".
                        if (folder != null && !"".equals(folder))
                        {
                            fileName = folder + "/" + fileName;
                        }
                        // openFd throws IOException when the asset is missing or cannot be opened
                        // as a descriptor, for example when it is stored compressed; the catch
                        // then clears the state and reports it.
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        loader.execute(new AssetFileDescriptor[]{afd});
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        itemLoadingTask = null;
                        gettingTrackInfo = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    String errorMessage = getString(R.string.error_unable_to_read_file_or_asset, item.uri);
                                    showToast(errorMessage);
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                }
                else
                {
                    FileMetadataTask fileLoader = new FileMetadataTask(fileLoadListener);
                    itemLoadingTask = fileLoader;
                    fileLoader.execute(new String[]{item.uri});
                }
            }
            else if (handler != null)
            {
                // With no item or playlist the spinner is removed; the removal is posted so it
                // runs after the current showDialog call completes.
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request 50 returns from the write-settings screen. If the permission is now granted and
        // a request is pending, the storage permission step follows; if it is still missing, the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if(canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestTrack != -1))
                {
                    requestWriteStorage(pendingRequestCode, pendingRequestTrack);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet, returns false, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type. Each failure shows a toast; otherwise SetRingtoneService
     * gets the item, the playlist folder and the RingtoneManager type, and replies by broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int track, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track))
                {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.solleLio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        i.putExtra("com.solleLio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        i.putExtra("com.solleLio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
                else
                {
                    String errorMessage = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtone have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; read-only media, reported as MEDIA_MOUNTED_READ_ONLY, counts as
     * not mounted.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats an item for sharing inside the listening_to string. A titled item gets album, artist
     * and year in that order, comma-separated in parentheses, then a space and the uri if remote;
     * an untitled item uses its uri. Example: title "Song", album "Album", no artist, year "Y"
     * gives "Song (Album, Y)".
     */
    private String buildListeningText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                            if (hasYear) {
                                trackTitle += ", " + year;
                            }
                        } else if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                nowPlaying = trackTitle;
                if (audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String trackUri = audioItem.uri;
                if (trackUri != null && trackUri.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // A null item still yields the listening_to text, with an empty name.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Routes the music controls by view id. Play and pause go to the service whenever it is bound;
     * previous and next go to it only while it plays this list, otherwise they only move the local
     * index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands the local list to the service and starts at its current index, or
                    // at 0 without a list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.solleLio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.solleLio.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    eventName(); getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isCurrentPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else if (playlist != null)
                {
                    // Without the service on this list only the highlighted row moves; nothing
                    // plays.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next)
            {
                if (isCurrentPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistAdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE.
                Playlist.PlaylistMode mode = getPlaylistMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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
                }
            }
        }
    }
    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request, and onCreateOptionsMenu starts it once the item is found.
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

    /**
     * Clears the pending request even when there is no item to collapse.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    /**
     * Syncs the seek bar, times, title and play/pause with the service, looking the seek bar up on
     * every call. Only a bound service playing this list enables seeking; otherwise everything
     * resets to the idle state and the rows are redrawn.
     */
    private void updateControls()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when no title view is cached yet, no
                    // text was set, or the no_track text is showing; otherwise the current title
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 from the service means no known position or duration, shown as 0 and
                    // "0:00".
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }
                    // While playing, progressUpdater refreshes the position one second later and
                    // keeps rescheduling itself.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list, but the time text
                // always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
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
                });

                setPlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setStatusText(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load Audio605302_playlist.json with the given MAX_AGE_MILLISECS; the
     * answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long milliseconds)
    {
        Intent loadIntent = new Intent("com.solleLio.Audio605302.PlaylistManager.action.LOAD", null, this, Audio605302_PlaylistManager.class);
        loadIntent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605302_playlist.json");
        loadIntent.putExtra("com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
        startService(loadIntent);
    }

    /**
     * The list itself travels through the manager's static current-playlist slot, set before the
     * service starts; only the file name is in the intent.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.solleLio.Audio605302.PlaylistManager.action.SAVE", null, this, Audio605302_PlaylistManager.class);
        saveIntent.putExtra("com.solleLio.PlaylistManager.extra.FILENAME", "Audio605302_playlist.json");
        Audio605302_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Connection for AudioService. On connect it stores the service and refreshes the controls and
     * indicators. It then gives the service the local list if the service has none, or adopts the
     * service's own instance when the lists match, and finally runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder carries a reference to the service object itself, so the service runs in
            // this process.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isCurrentPlaylist())
            {
                AudioService.PlayerState state = audioService.getPlayerState();
                if (state == AudioService.PlayerState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service list takes the local list; a matching one replaces the local
                // list so both share one object; a different list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setPlayPausedAfterPrepared(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setPlayPausedAfterPrepared(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Unlike refreshPlaylistView, auto-play here runs without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if (pendingAutoPlay)
                {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            // audioService is left as it was; only the flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service, points it at "audio_cache.dat" and calls mergeCache with this
     * screen's "Audio605302_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio605302_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Shows pause only when the service is playing this list, and play otherwise. Example: a
     * service playing another list reports isPlaying true, yet play is shown here.
     */
    private void setPlayPauseVisibility(boolean isPlaying)
    {
        boolean playing = isPlaying && isCurrentPlaylist();
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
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
            pauseButton = findViewById(R.id.pause);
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
     * SEQUENTIAL and any other mode except SHUFFLE show the shuffle icon in accentColor; SHUFFLE
     * keeps the current drawable and tints it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode playlistMode)
    {
        ImageButton shuffleIndicatorView = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorView != null)
        {
            switch (playlistMode)
            {
            case SEQUENTIAL:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            }
        }
    }

    /**
     * OFF shows the repeat icon in accentColor; ONE_TRACK shows the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the message instead of queueing; null or empty text
     * shows nothing.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Views found lazily on first use; onStop drops trackTitleView and seekBar so they are found
     * again.
     */
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so later comparisons still see
     * the newest text.
     */
    private void setStatusText(String nowPlaying)
    {
        statusText = nowPlaying;
        if (trackTitleView == null)
        {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(nowPlaying);
        }
    }

    /**
     * Stops the blinker and leaves the current time visible; the Paused case starts it again.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each run flips the current-time text between visible and invisible, using blinkState.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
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
    /**
     * Set by onCreateOptionsMenu only when the refresh action is kept, else null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Refreshes the position once and reposts itself every 1000 ms while the service plays; it
     * ends when playback stops or the seek bar has been dropped in onStop.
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
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormat.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // Reconciles cache entries of the playlist with the files on disk and with the playback state
    final class PlaylistCacheTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Audio605302 activity;

        /**
         * Redraws the rows only when the background pass changed a cache entry and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist and reconciles each tracked cache entry, stopping early once
         * cancelled. Without a bound cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CachePrefs.isCacheEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // A persistent entry loses persistence when caching is off or its
                                // file is gone; a non-persistent DOWNLOADED entry becomes
                                // persistent if its file exists, and drops to NONE otherwise.
                                if (entry.persistent)
                                {
                                    if (!(cacheEnabled && activity.cachedFileExists(entry.fileName)))
                                    {
                                        activity.audioCacheService.setPersistent(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName))
                                    {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = entry.state;
                                // With auto-download on, QUEUED downloadable non-live items are
                                // queued again; PLAYING or STREAMING marks on any track that is
                                // not the service's current one become STOPPED.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentTrack))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes its state from the service:
                            // STREAMING or PLAYING while playing, PAUSED when paused, and no
                            // change otherwise.
                            if (isServicePlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the persistence and DOWNLOADED checks run;
                    // entries that are already consistent are skipped without counting as a
                    // change.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String uri = trackItem.uri;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                if (entry.persistent)
                                {
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setPersistent(uri, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(entry.fileName))
                                    {
                                        activity.audioCacheService.setPersistent(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
