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

/* Class manages the loading, expansion and saving - as well as all of the various states related
to these actions - of sets of audio/album tracks (playlists).
*/
public class Audio605302_PlaylistManager extends IntentService {
    /**
     * Being static, this outlives each service instance for as long as the process lives. A
     * successful load or expansion sets it, and expand and save read it.
     */
    private   static    Playlist                    currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the IntentService worker thread, and a cancel from the main thread
     * has to be seen by the running job.
     */
    private volatile    Playlist.PlaylistStore      store;
    private volatile    Playlist.PlaylistExpander   expander;
    private volatile    boolean                     cancelled;
    private             LocalBroadcastManager       broadcastManager;
    private volatile    PlaylistStatus              status     =   PlaylistStatus.UNKNOWN;


    public Audio605302_PlaylistManager() { super("Audio605302_PlaylistManager"); }


    /* Setter/Getter for the class-level static "currentPlaylist" object */
    static void setCurrentPlaylist(Playlist set_this_to)    { currentPlaylist = set_this_to; }
    static Playlist getCurrentPlaylist()                    { return currentPlaylist; }


    /* ======================== ANDROID-MANAGED METHODS ========================================= */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, ask a running loader to stop; cancel a running expansion if possible.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning()))
            store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;

        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This is handled here on the main thread, before queuing, so a cancel takes effect at
            // once instead of waiting behind the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // If a process is running, if possible,
                //  cancel that process.
                if (store != null)
                    store.cancelReason = Playlist.PlaylistStore.LoaderCancelReason.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues this intent, including CANCEL, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This is the central method handling all of the jobs this class is responsible for.
     *
     * An intent to perform a job (see Action constants) gets placed on a queue and this method
     * is called, with intent as the parameter.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // This intent wants to load the playlist, if it exists, defined by a playlist file.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Retrieve the parameters from the intent.
                final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 fits in an int before widening to long.
                final long   max_accept_age_millisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                        24*60*60*1000); // default 24 hrs

                    // Both null and empty filenames fail here. The error broadcast carries no
                    // filename for null but an empty one for "".
                    if (filename == null || "".equals(filename)) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    final Playlist loaded_list = loadPlaylist(filename, max_accept_age_millisec);

                    // If the process of loading was cancelled, notify all listeners and return.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // A list that did load is dropped. currentPlaylist keeps its old value,
                        // and the FRESH status set during loading is overwritten.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loaded_list != null) {
                        // Send broadcast announcing updated and loaded playlist.
                        if (loaded_list != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction                   (BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory                 (Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers calling getCurrentPlaylist() get the new list.
                            currentPlaylist = loaded_list;
                            broadcastIntent.putExtra                    (EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra                    (EXTRA_PLAYLIST_ID, loaded_list.id);
                            broadcastManager.sendBroadcast             (broadcastIntent);
                        }
                    } else {
                        // If the playlist was not loaded, send a PLAYLIST_NOT_LOADED broadcast with the status and filename.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction                   (BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory                 (Intent.CATEGORY_DEFAULT);
                        // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra                    (EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra                    (EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast             (broadcastIntent);
                    }
                    return;
            }

            // If it wants to generate a set of playlist items defined by string array resources.
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist working_list = currentPlaylist;
                // working_list is a snapshot of the static list, so the whole job uses one list
                // even if currentPlaylist is replaced meanwhile.
                final String listID = (working_list != null ? working_list.id : "");

                // If no playlist set has been loaded or created, send an ERROR_EXPANDING broadcast and return.
                if (working_list == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Retrieve the parameters.
                final int       files_string_array_id       =   intent.getIntExtra         (EXTRA_FILES_RES_ID, 0);
                final int       titles_string_array_id      =   intent.getIntExtra         (EXTRA_TITLES_RES_ID, 0);
                final int       descriptions_string_array_id=   intent.getIntExtra         (EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int       track_types_string_array_id =   intent.getIntExtra         (EXTRA_TRACK_TYPES_RES_ID, 0);
                final String    filename                    =   intent.getStringExtra      (EXTRA_FILENAME);
                // A missing filename is null, which passes this test. savePlaylist then rejects it
                // and reports ERROR_SAVING.
                final boolean   save_after_expanding        =   !"".equals(filename) && intent.getBooleanExtra   (EXTRA_SAVE_AFTER_EXPANDING, false);

                // Now actually run the expansion with the retrieved parameters.
                Playlist expanded_list = null;

                // If the thread was cancelled, send the appropriate broadcast and return.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, working_list.id);
                    return;
                } else {
                    // Retrieve the resources holding the string arrays named by the resource IDs.
                    final Resources             resources               =   getResources();
                    if (working_list == null || resources == null) {
                        expanded_list = null;
                    } else {
                        // The expander is stored in the field before use so a CANCEL or onDestroy
                        // on the main thread can reach the running expansion.
                        this.expander = new Playlist.PlaylistExpander(working_list.id, working_list.name);
                        if (expander == null)
                            expanded_list = null;
                        else {
                            // The intent stores resource ids which need to be resolved
                            //  to string arrays before passing them in.
                            final String[] files = resources.getStringArray(files_string_array_id);
                            final String[] titleNames = resources.getStringArray(titles_string_array_id);
                            final String[] descriptions = resources.getStringArray(descriptions_string_array_id);
                            final String[] trackTypes = resources.getStringArray(track_types_string_array_id);
                            // Metadata is copied from the source list so the expanded list keeps
                            // it.
                            expander.description = working_list.description;
                            expander.author = working_list.author;
                            expander.category = working_list.category;
                            expander.image = working_list.image;
                            expanded_list =                                                                    // this may be null at runtime
                                    expander.expand(
                                            files, titleNames, descriptions, trackTypes)
                                            .build()
                            ;
                        }
                    }
                }


                // If the Thread was cancelled, clean up and send the appropriate broadcast.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listID);
                    return;
                }

                // If a Playlist was created, notify listeners and optionally save to the given file name.
                if (expanded_list != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.playlistExpanded(expanded_list);

                    // Send out a broadcast that the expansion was successful so listeners can update accordingly.
                    if (expanded_list != null) {
                        final Intent broadcastIntent    = new Intent();
                        broadcastIntent.setAction                   (BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory                 (Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded_list;
                        broadcastIntent.putExtra                    (EXTRA_PLAYLIST_ID, expanded_list.id);
                        broadcastManager.sendBroadcast             (broadcastIntent);
                    }

                    // The save runs after the EXPANDED broadcast. It changes the status to SAVING,
                    // then to SAVED or ERROR_SAVING, and sends its own broadcast.
                    if (save_after_expanding)
                        savePlaylist(expanded_list, filename);

                } else {
                    // If the task was cancelled or it could not be run, send the appropriate broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, listID);
                }
                return;
            }

            // If the intent wants to save the playlist set in a file.
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Retrieve the parameters.
                final Playlist working_list                 =   currentPlaylist;
                final String   filename                     =   intent.getStringExtra(EXTRA_FILENAME);
                    // A null currentPlaylist or a missing filename ends in ERROR_SAVING and an
                    // error broadcast.
                    savePlaylist(working_list, filename);
            }

            // Cancelling is handled in onStartCommand.
            if (ACTION_CANCEL.equals(action)) {
                                                        }
        }
    }

    
    /* ====================== INTERNAL METHODS =============================================== */

    private Playlist loadPlaylist(final String filename, final long accept_max_age_millisec)
    {
        // Load the playlist from the given file if it is there and not too old.
        // A new PlaylistStore is made for each load and kept in the field so cancellation can set
        // its cancel reason.
        this.store                               =   new Playlist.PlaylistStore();
        try {
            if (store != null) {
                // The time is taken before loading. A timestamp in the future gives a negative
                // elapsed time, which also counts as stale. With the default of 86,400,000 ms, a
                // list saved 90,000,000 ms earlier is rejected as STALE. A max age of 0 or less
                // turns the check off.
                final long now = System.currentTimeMillis();
                store.load                                     (this, filename);
                // A failed load returns null with ERROR_LOADING, a cancelled one with the status
                // still LOADING; the caller tests for cancellation.
                if (!store.isCancelled() && !store.hasError()) {
                    final long elapsed = (now - store.timestamp);
                    if (accept_max_age_millisec > 0 && (elapsed < 0 || elapsed > accept_max_age_millisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    final Playlist loaded =
                            store.getPlaylist
                            (this);

                    // FRESH is set and AudioService is notified before the caller checks for
                    // cancellation.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.playlistLoaded(loaded);
                    return loaded;

                } else {
                    if (store.hasError())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            }

        } catch (FileNotFoundException fe) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay before
            // the general one or NOT_FOUND would never be set.
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            // error during the loading process
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
        return null;
    }


    private void savePlaylist(Playlist working_list, String filename) {
        // cannot_save is true when the list or filename is unusable. Nothing is written then, and the
        // method falls through to ERROR_SAVING.
        final boolean               cannot_save             =   working_list == null || filename == null
                                                                        || "".equals(filename);
        try {
            if (!cannot_save) {
                // Setting SAVING again matters when this is reached from an expansion. onDestroy
                // leaves the storage alone only while the status is SAVING, so a save in progress
                // is not cancelled.
                setStatus(PlaylistStatus.SAVING);

                this.store                                       =   new Playlist.PlaylistStore(working_list);
                if (store == null)
                    return;

                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Send broadcast announcing the saved playlist.
                broadcastSaved(filename);

                // This return is the only way past the error report. An IOException from save also
                // ends in ERROR_SAVING.
                return;
            }

        } catch (IOException e) {
            // error during the saving process
            e.printStackTrace();
        }

        // If an error occurs, create a broadcast, set the appropriate variables, and return.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename,null);
        return;
    }


    /* ================ STATUS RELATED METHODS ====================================================== */
    private void setStatus(PlaylistStatus new_status) {
        this.status = new_status;
        // The status is kept in memory for the broadcasts and also stored so other components can
        // read it through getStatus() without the service.
        saveStatus("STATUS", new_status);
    }


    private void saveStatus(String key, PlaylistStatus new_value) {
        // The preferences file reuses ACTION_PREFIX as its name, and setStatus writes only the
        // "STATUS" key.
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key,                 new_value.name());
                // commit() writes synchronously on the worker thread, so the stored status is
                // current before any broadcast that follows.
                editor.commit();
            }
        }
    }


    /**
     * The stored value outlives the process, so a job ended by process death can leave LOADING or
     * EXPANDING behind. valueOf throws IllegalArgumentException if the stored name matches no
     * constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                                        ACTION_PREFIX, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.
                                getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return result;
    }


    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus check_status = getStatus(contextWrapper);
        return check_status == PlaylistStatus.LOADING || check_status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus check_status = getStatus(contextWrapper);
        return check_status == PlaylistStatus.SAVING || check_status == PlaylistStatus.EXPANDING;
    }


    static Intent createLoadIntent(final Context context, final String using_filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio605302_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, using_filename);
        // A max age of 0 loads the file however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,                     0L);
        return intent;
    }




    /* ======================== INTERNAL BROADCAST METHODS ================================== */
    private void broadcastSaved(String filename) {
        // Send broadcast announcing the saved playlist.
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction                   (BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory                 (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra                    (EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast             (broadcastIntent);
    }


    /**
     * The filename and list id are added only when non-null, and receivers then get null for them.
     * The status is read when the broadcast is built, so callers set it first.
     */
    private void broadcastError(String filename, String listID) {
        final Intent    broadcastIntent             =   new Intent();
        broadcastIntent.setAction                   (BROADCAST_ERROR);
        broadcastIntent.addCategory                 (Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra                    (EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra                    (EXTRA_FILENAME, filename);
        if (listID != null)
            broadcastIntent.putExtra                    (EXTRA_PLAYLIST_ID, listID);

        broadcastManager.sendBroadcast             (broadcastIntent);

    }


    /*=============== DECLARED CONSTANTS ====================================== */
    // Prefix of the action and broadcast names; also the name of the status preferences.
    private static final String ACTION_PREFIX = "com.solleLio.Audio605302.PlaylistManager";

    // Prefix of the intent extra names.
    private static final String EXTRA_PREFIX = "com.solleLio.PlaylistManager";


    // Action definitions that the PlaylistManager will respond to.
    public static final String
            ACTION_LOAD 	                =   ACTION_PREFIX + ".action.LOAD",
            ACTION_EXPAND 	                =   ACTION_PREFIX + ".action.EXPAND",
            ACTION_SAVE                     =   ACTION_PREFIX + ".action.SAVE",
            ACTION_CANCEL                   =   ACTION_PREFIX + ".action.CANCEL"  ;

    // Broadcast action names to listen for when events occur in this thread.
    public static final String
            BROADCAST_PLAYLIST_LOADED       =   ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED",
            BROADCAST_PLAYLIST_NOT_LOADED   =   ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
            BROADCAST_PLAYLIST_EXPANDED     =   ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED",
            BROADCAST_PLAYLIST_SAVED        =   ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED",
            BROADCAST_ERROR                 =   ACTION_PREFIX + ".broadcast.ERROR"  ;


    // Action parameters that the PlaylistManager will respond to.
    private static final String
        EXTRA_FILES_RES_ID                  =   EXTRA_PREFIX    +   ".extra.FILES_RES_ID"               ,       // <-- EXPAND
        EXTRA_TITLES_RES_ID                 =   EXTRA_PREFIX    +   ".extra.TITLES_RES_ID"              ,       // <-- EXPAND
        EXTRA_DESCRIPTIONS_RES_ID           =   EXTRA_PREFIX    +   ".extra.DESCRIPTIONS_RES_ID"        ,       // <-- EXPAND
        EXTRA_TRACK_TYPES_RES_ID            =   EXTRA_PREFIX    +   ".extra.TRACK_TYPES_RES_ID"         ,       // <-- EXPAND
        EXTRA_SAVE_AFTER_EXPANDING          =   EXTRA_PREFIX    +   ".extra.SAVE_AFTER_EXPANDING"       ,       // <-- EXPAND
        EXTRA_MAX_AGE_MILLISECS             =   EXTRA_PREFIX    +   ".extra.MAX_AGE_MILLISECS"          ;       // used by: LOAD


    // Extra fields the intent will have for the broadcasted messages.
    public static final String
            EXTRA_STATUS                    =   EXTRA_PREFIX    +   ".extra.STATUS"                 ,      // used by: BROADCASTS
            EXTRA_FILENAME                  =   EXTRA_PREFIX    +   ".extra.FILENAME"               ,      // used by: LOAD,EXPAND,SAVE,BROADCASTS
            EXTRA_PLAYLIST_ID               =   EXTRA_PREFIX    +   ".extra.PLAYLIST_ID"              ;


    /** Returns the prefix shared by the action and broadcast names, ending in a dot.
     *
     * @return the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }
}
