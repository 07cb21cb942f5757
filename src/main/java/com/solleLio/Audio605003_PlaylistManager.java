/*
 * Loads, expands and saves a single playlist in the background, handling one intent at a time on
 * the IntentService worker thread and reporting each outcome by local broadcast. The last loaded
 * or expanded playlist sits in a static field that other code can also set, and EXPAND and SAVE
 * work on it, so a successful LOAD or a setCurrentPlaylist call must come first. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, so other components can
 * query progress through readStatus and the is… helpers without binding to the service.
 * ACTION_CANCEL is acted on at once in onStartCommand on the main thread, flagging the store or
 * expander that the worker is using.
 */
package com.solleLio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio605003_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names start with this prefix; the extra keys and the preference
     * file name do not.
     */
    private static final String ACTION_PREFIX = "com.solleLio.Audio605003.PlaylistManager.";
    public static final String ACTION_LOAD = "com.solleLio.Audio605003.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.solleLio.Audio605003.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.solleLio.Audio605003.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.solleLio.Audio605003.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.solleLio.Audio605003.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.solleLio.Audio605003.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "com.solleLio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.solleLio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.solleLio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solleLio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solleLio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solleLio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solleLio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solleLio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries PlaylistStatus.name() in the not-loaded and error broadcasts.
     */
    public static final String EXTRA_STATUS = "com.solleLio.PlaylistManager.extra.STATUS";
    /**
     * Preference file holding the last status under PREF_STATUS; it outlives the service instance.
     */
    public static final String PREF_FILENAME = "com.solleLio.Audio605003.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";
    /**
     * Shared by all instances and callers: written on a successful load or expand and by
     * setCurrentPlaylist, read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * The latest loader or saver; volatile because onStartCommand and onDestroy read it on the
     * main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by ACTION_CANCEL and not reset on this instance, so later LOAD or EXPAND intents handled
     * by it report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN for each instance, while the persisted value may still hold an older
     * status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    /**
     * IntentService needs a no-argument constructor; the name labels its worker thread.
     */
    public Audio605003_PlaylistManager() {
        super("Audio605003_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio605003_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so the broadcasts sent from onHandleIntent have it; LocalBroadcastManager
        // delivers only within this app.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the store is a saver and is left alone, so only a load is marked
        // cancelled; the expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING && this.store != null && (this.store.isPending() || this.store.isRunning())) {
            this.store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can flag work the worker is
        // busy with. The cancel intent still goes to super and later reaches onHandleIntent, where
        // no action matches and it is ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.store != null) {
                this.store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 86400000 ms (24 hours) when absent; createLoadIntent sends 0, which
                // turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked only after loading returns, so a playlist that was
                    // read is dropped and CANCELLED_LOADING is reported; a cancelled expander left
                    // from an earlier EXPAND on this instance also counts.
                    if (this.cancelled || this.store != null && this.store.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist see it; status stays FRESH as
                            // loadPlaylist set it.
                            Audio605003_PlaylistManager.currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcaster.sendBroadcast(loadedIntent);
                        }
                        return;
                    }
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action)) {
                Playlist expanded;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the playlist being expanded.
                Playlist current = Audio605003_PlaylistManager.currentPlaylist;
                if (current != null) {
                    String playlistId = current.id;
                    // The four ids name string arrays that are handed to the expander side by
                    // side.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, current.id);
                        return;
                    } else if (current != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander for each EXPAND replaces the earlier one, so cancel
                            // and onDestroy reach the current run; metadata not taken by the
                            // constructor is copied onto it below.
                            this.playlistExpander = new Playlist.PlaylistExpander(current.id, current.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.source = current.source;
                                this.playlistExpander.description = current.description;
                                this.playlistExpander.author = current.author;
                                this.playlistExpander.category = current.category;
                                expanded = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            } else {
                                expanded = null;
                            }
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                    // Cancellation during expand() is only seen here, after build(), and the
                    // result is dropped.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the static playlist is replaced before
                        // the broadcast goes out.
                        AudioService.playlistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio605003_PlaylistManager.currentPlaylist = expanded;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        // With saving, status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING,
                        // and a second broadcast follows the expanded one.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expanded, filename);
                            return;
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            } else {
                if (ACTION_SAVE.equals(action)) {
                    this.setStatus(PlaylistStatus.SAVING);
                    // Saves whatever playlist is current; a null playlist or missing filename
                    // yields ERROR_SAVING.
                    this.savePlaylist(Audio605003_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    return;
                }
                // ACTION_CANCEL and unknown actions end here with no status change.
                return;
            }
        }
    }

    /**
     * Returns the playlist only if the file loads without error and is fresh enough, otherwise
     * null with status ERROR_LOADING, STALE or NOT_FOUND; a cancelled load without error returns
     * null and leaves LOADING for onHandleIntent to turn into CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.store = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.store != null) {
            try {
                // Taken before the load, so the time spent loading does not add to the age.
                long now = System.currentTimeMillis();
                this.store.load(this, filename);
                if (this.store.hasError()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (this.store.isCancelled() || this.store.hasError()) {
                    return null;
                }
                // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an
                // age over the limit, so STALE.
                long age = now - this.store.timestamp;
                // A positive maximum age rejects playlists that are too old or dated in the future
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.store.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the fresh playlist before onHandleIntent stores and
                    // broadcasts it.
                    AudioService.playlistLoaded(playlist);
                    return playlist;
                }
            }
            catch (FileNotFoundException e) {
                // A missing file gets its own NOT_FOUND status rather than ERROR_LOADING, since
                // FileNotFoundException is caught ahead of its superclass IOException.
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return playlist;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException while
     * writing, falls through to ERROR_SAVING and an error broadcast, while success returns early.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The saver replaces the loader in store, and the SAVING status keeps onDestroy from
            // marking it cancelled.
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store == null) {
                return;
            }
            try {
                this.store.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Every status change goes to both the field and the preferences, so in-process code and other
     * components agree.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.persistStatus(PREF_STATUS, playlistStatus);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, which runs on the worker thread for status
                // changes from onHandleIntent.
                editor.commit();
            }
        }
    }

    /**
     * A stored name that is not a PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN, as after a fresh install.
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Reads the persisted status, so it works from any component with a context even when the
     * service is not running; a status left by a stopped service stays until the next change.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio605003_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio605003_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = Audio605003_PlaylistManager.readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio605003_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check, so a saved playlist of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Filename and id are added only when known, so receivers can tell which step failed; the
     * status extra names the cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
