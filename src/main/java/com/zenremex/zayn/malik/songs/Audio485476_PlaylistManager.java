package com.zenremex.zayn.malik.songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.zenremex.zayn.malik.songs.Playlist.PlaylistExpander;
import com.zenremex.zayn.malik.songs.Playlist.PlaylistFile;
import com.zenremex.zayn.malik.songs.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This IntentService handles the intent actions that load, expand and save a Playlist
 * to and from a file, and cancels these operations.
 *
 */
public class Audio485476_PlaylistManager extends IntentService {

	/**
	 * The base action for this IntentService which must be a prefix of the
	 * Intent's action passed into onStartCommand. This base action must end
	 * with a period ".".
	 */
	private static final String ACTION_BASE = "com.zenremex.zayn.malik.songs.Audio485476.PlaylistManager.";
	
	/**
	 * The intent action to load a playlist from a file on disk. An intent that passes
	 * this action must pass the following extra: 
	 *	PlaylistManager.extra.FILENAME
	 * It may also pass:
	 *	PlaylistManager.extra.MAX_AGE_MILLISECS
	 *
	 */
	private static final String ACTION_LOAD_PLAYLIST = ACTION_BASE + "action.LOAD";
	
	/**
	 * The intent action to expand a playlist and optionally save the expanded file to disk. 
	 * It reads the following extras:
	 * 	PlaylistManager.extra.FILES_RES_ID
	 * 	PlaylistManager.extra.TITLES_RES_ID
	 * 	PlaylistManager.extra.DESCRIPTIONS_RES_ID
	 * 	PlaylistManager.extra.TRACK_TYPES_RES_ID
	 *  PlaylistManager.extra.SAVE_AFTER_EXPANDING
	 *  PlaylistManager.extra.FILENAME 
	 *
	 */
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_BASE + "action.EXPAND";
			
	/**
	 * The intent action to save the last Playlist that was loaded or expanded
	 * to disk. It must also pass the following extra with the intent:
	 * 	PlaylistManager.extra.FILENAME
	 * 
	 */
	private static final String ACTION_SAVE_PLAYLIST = ACTION_BASE + "action.SAVE";
	
	/**
	 * The intent action to cancel running operations such as loading and
	 * expanding the playlist.
	 * 
	 */
	private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
	
	/**
	 * The shared preferences name is ACTION_BASE without its last character, which is why
	 * ACTION_BASE must end with a period. Changing ACTION_BASE also moves the stored status to a
	 * new preferences file.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
	
	/** Prefix of the extras passed with the intents of this IntentService. */
	private static final String EXTRA_BASE = "com.zenremex.zayn.malik.songs.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	
	/** Actions of the broadcasts sent by this IntentService. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	
	/** Default maximum age of a playlist file (one day). */
	private static final long MAX_FILE_AGE_MILLISECS = 86400000L;
	
	
	/**
	 * Constructor that calls the superclass to set the name of the
	 * IntentService to "Audio485476_PlaylistManager".
	 */
	public Audio485476_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(Audio485476_PlaylistManager.class.getSimpleName());
	}


	/**
	 * Creates and returns an Intent that loads a playlist from a file. The caller
	 * is responsible for starting the IntentService (e.g. with the startService(Intent) method).
	 * @param context A Context that is passed to the Intent
	 * @param filepath The path to the file containing the playlist
	 * @return The Intent. The caller is responsible for starting the IntentService.
	 */
	static Intent createLoadIntent(Context context, String filepath) {
		// The explicit component makes this intent start this service only.
		Intent loadIntent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio485476_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filepath);
		return loadIntent;
	}
	
	/** 
	 * Loads a Playlist from a file on disk.
	 * @param filename The path to the Playlist file
	 * @param maxAgeMillisecs If maxAgeMillisecs is greater than 0 then the Playlist must have been saved
	 * 	no earlier the maxAgeMillisecs from the current time, as follows:
	 *	System.currentTimeMillis() - PlaylistFile.timestamp <= maxAgeMillisecs 
	 * @return A Playlist that is loaded from the file, or null if a Playlist could not be loaded from
	 * 	the file specified by filename.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new PlaylistFile();
		try {
			// Load the playlist from the file and make sure it's valid.
			long loadStartTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isValid() || (playlistFile.state == PlaylistFileState.FAILED)) {
				return playlist;	// If here, we couldn't load the playlist, so return null.
			}
			
			// Check if the playlist on disk is too old to use.
			long fileAgeMillisecs = loadStartTime - playlistFile.timestamp;
			// The age check applies only when maxAgeMillisecs is above 0. A negative age means
			// the file's timestamp is later than the load start, and it is treated as stale
			// too. For example, with a maximum of 86400000, a file saved 90000000 ms before
			// loading is STALE.
			if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = new Playlist(playlistFile, this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist before this service broadcasts that it has
			// loaded.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException nfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/** 
	 * Reads the status from the shared preferences for the last time a Playlist was loaded or saved. 
	 * @param context context that provides access to the shared preferences.
	 * @return A PlaylistStatus that indicates what happened with then last playlist.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus constant name, as written by setStatus(). If
		// no status has been stored, UNKNOWN is returned.
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Read only accessor for the action prefix that all actions of this IntentService begin with.
	 * @return the action prefix that all actions of this IntentService begin with.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/** The last Playlist that was loaded or expanded. */
	private static Playlist playlist;
	
	/** Sets playlist to the Playlist that was loaded, expanded or saved. */
	static void setLastPlaylist(Playlist playlist) {
		Audio485476_PlaylistManager.playlist = playlist;
	}
	
	/** 
	 * Saves the specified Playlist to a file on disk.
	 * @param playlist The Playlist to be saved.
	 * @param filepath The name of the file to hold the saved Playlist
	 */
	private void savePlaylist(Playlist playlist, String filepath) {
		// Invalid arguments are rejected before the status becomes SAVING.
		if ((playlist == null) || (filepath == null) || "".equals(filepath)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filepath, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		
		this.playlistFile = new PlaylistFile(playlist);

		// Write the playlist to the file.
		try {
			playlistFile.state = PlaylistFileState.WRITING;
			DataOutputStream out = null;
			try {
				// openFileOutput() resolves the name in the app's private files directory, so
				// filepath is a file name rather than a full path.
				out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filepath, MODE_PRIVATE)));
				playlistFile.write(out);
				playlistFile.state = PlaylistFileState.WRITTEN;
			} catch (IOException ioe) {
				playlistFile.state = PlaylistFileState.FAILED;
				// The exception is rethrown to the outer catch, which sets ERROR_SAVING and
				// broadcasts the error. The finally block still closes the stream first.
				throw ioe;
			} finally {
				if (out != null) {
					// Exceptions from flush or close also reach the outer catch, so a failed close
					// is reported as a save error. The stream is closed even when flush fails.
					try {
						out.flush();
					} finally {
						out.close();
					}
				}
			}
						
			setStatus(PlaylistStatus.SAVED);
			Intent saveCompleteIntent = new Intent();
			saveCompleteIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			saveCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
			saveCompleteIntent.putExtra(EXTRA_FILENAME, filepath);
			broadcaster.sendBroadcast(saveCompleteIntent);
			// Returning here skips the error path below, which runs only after an IOException.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		// If here, the playlist could not be written.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filepath, null);
	}
	
	/** The status of the last load or save to or from disk. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** 
	 * Set the status of the last load or save operation and saves 
	 * it to the shared preferences.
	 * @param newstatus The status of the last load or save operation. 
	 * */
	private void setStatus(PlaylistStatus newstatus) {
		// broadcastError() reads this field, so the status must be set before an error is
		// broadcast.
		status = newstatus;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newstatus.name());
				// commit() writes synchronously, so readStatus() in other components sees the new
				// status before any broadcast that follows.
				editor.commit();
			}
		}
	}

	
	/**
	 * Broadcasts an error when loading, expanding or saving.
	 * @param filepath The name of the file being loaded or saved to.
	 * @param playlistId The id of the playlist concerned, or null.
	 */
	private void broadcastError(String filepath, String playlistId) {
		
		// Broadcast the current status with the error. 
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filepath != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filepath);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Read only accessor to the last Playlist that was loaded or expanded. 
	 * @return The last Playlist that was loaded or expanded, or null if none was 
	 * 	loaded or expanded.
	 */
	static Playlist getLastPlaylist() {
		return playlist;
	}
	
	
	/**
	 * Checks if playlist expansion is in progress (by checking the manager's 
	 * status as reported by the shared preferences.
	 * @param context Provides access to the shared preferences.
	 * @return true If the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status from any instance, not the status field of a
		// running service.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Checks if playlist loading is in progress (by checking the manager's 
	 * status as reported by the shared preferences.
	 * @param context Provides access to the shared preferences.
	 * @return true If the playlist is expanding or loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Checks if playlist saving is in progress (by checking the manager's 
	 * status as reported by the shared preferences.
	 * @param context Provides access to the shared preferences.
	 * @return true If the playlist is expanding or saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) 
				|| (status == PlaylistStatus.EXPANDING));
	}
	
	/** The playlist file that is being loaded or written. */
	private volatile PlaylistFile playlistFile;
	
	/** The playlist expander (can be aborted while running). */
	private volatile PlaylistExpander expander;
	
	/** The local broadcast manager used to notify listeners. */
	private LocalBroadcastManager broadcaster;

	

	@Override
	public void onCreate() {
		super.onCreate();
		// Local broadcasts reach only receivers registered in this app's process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	
	/**
	 * Destroys this PlaylistManager. 
	 */
	@Override
    public void onDestroy() {
		// If status is SAVING, don't cancel the file, just let it finish.
		if (status != PlaylistStatus.SAVING) {
			// Set any file saved or loading to cancelled.
			if ((playlistFile != null) && ((playlistFile.state == PlaylistFileState.LOADING) 
					|| (playlistFile.state == PlaylistFileState.WRITING))) {
				// A save in progress is left to finish. Only a load, or a write outside the SAVING
				// status, is marked cancelled.
				playlistFile.state = PlaylistFileState.CANCELLED;			
			}
		}

		// If the expander is expanding, cancel its processing.
		if ((expander != null) 
				&& ((expander.state == PlaylistExpander.ExpanderState.RUNNING)
					|| (expander.state == PlaylistExpander.ExpanderState.STARTING))) {
			// The expander is cancelled only while it is starting or running.
			expander.cancel();
		}
		super.onDestroy();
    }
		
	
	/**
	 * In an IntentService, onHandleIntent is invoked on a worker thread (not the main thread) 
	 * so it is acceptable to do non-UI, blocking work here, such as create and delete files on disk.
	 * The work done here is to load the playlist from a file on disk, to expand the last 
	 * playlist with the titles, descriptions, files and track types from the resources, 
	 * or to save the last playlist to disk. A loaded playlist file older than the maximum 
	 * age (by default MAX_FILE_AGE_MILLISECS, one day) is not used.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent == null) {
			return;
		}
		// Intents are handled one at a time on a single worker thread, in the order they were
		// started.
		String action = workIntent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Get the name of the file to load the playlist from.
			String filepath = workIntent.getStringExtra(EXTRA_FILENAME);
			// The one-day default is used only when the caller gives no maximum age.
			long maxFileAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					MAX_FILE_AGE_MILLISECS);
			// A null or empty filename is reported as a load error without touching the disk.
			if ((filepath == null) || "".equals(filepath)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filepath, null);
				return;
			}
			
			// Load the playlist and return if the operation was cancelled.
			Playlist playlist = loadPlaylist(filepath, maxFileAgeMillisecs);
			if (cancelled || ((playlistFile != null) && (playlistFile.state == PlaylistFileState.CANCELLED)) 
					|| ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filepath, null);
				return;
			} 
			
			// If the playlist was loaded, notify listeners.
			if (playlist != null) {
				Intent playlistIntent = new Intent();							
				playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This static field is set before the broadcast, so listeners calling
				// getLastPlaylist() get this playlist. It is static so later expand and save
				// intents can use it even if they are handled by a new instance of the
				// service.
				Audio485476_PlaylistManager.playlist = playlist;
				playlistIntent.putExtra(EXTRA_FILENAME, filepath);
				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(playlistIntent);
				return;
			}
			
			// Broadcast that the playlist wasn't loaded. 
			Intent errorIntent = new Intent();
			errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The status set by loadPlaylist() tells listeners why the playlist was not loaded.
			errorIntent.putExtra(EXTRA_STATUS, status.name());
			errorIntent.putExtra(EXTRA_FILENAME, filepath);
			broadcaster.sendBroadcast(errorIntent);
			return;	// Return that the service had failed to load the playlist.
	    	
		} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// The last playlist must be valid.
			Playlist oldPlaylist = playlist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;
			
			// Each id defaults to 0 when its extra is absent. All four must name string-array
			// resources.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResid = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int songTypesResid = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			// Get the filename if an expanded playlist is to be saved.
			String filepath = workIntent.getStringExtra(EXTRA_FILENAME);
			// The playlist is saved only when the flag is true and the filename is not empty. A
			// null filename passes this test, and savePlaylist() then rejects it with
			// ERROR_SAVING.
			boolean saveExpandedPlaylist = (("".equals(filepath) == false) 
					&& workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			 
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					// The expander is kept in a field so onStartCommand() and onDestroy() can
					// cancel it while expand() runs.
					expander = new PlaylistExpander(oldPlaylist.id, oldPlaylist.source);
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);						
					String[] descriptions = resources.getStringArray(descriptionsResid);
					String[] songTypes = resources.getStringArray(songTypesResid); 
					expander.tag = oldPlaylist.tag;
					expander.description = oldPlaylist.description;
					expander.title = oldPlaylist.title;
					expander.trackType = oldPlaylist.trackType;
					expandedPlaylist = expander.expand(files, titles, descriptions, songTypes).build();
				}
			}
			
			// Cancellation is checked again after expanding, because a CANCEL intent can arrive
			// while expand() is running.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) { // If the playlist was expanded, use it as the current one.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Notify listeners that the playlist has been expanded.
				Intent playlistIntent = new Intent();							
				playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the last one before listeners are notified.
				Audio485476_PlaylistManager.playlist = expandedPlaylist;
				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(playlistIntent);
				if (saveExpandedPlaylist) {
					// Save the playlist to the file.
					savePlaylist(expandedPlaylist, filepath);
				}
			} else  {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE_PLAYLIST.equals(action)){
			// Set that the playlist is about to be saved.
			setStatus(PlaylistStatus.SAVING);
			
			// Get the name of the file to save the playlist to.
			String filepath = workIntent.getStringExtra(EXTRA_FILENAME);
			
			// Save the playlist to the file.
			savePlaylist(playlist, filepath);
		} else if (ACTION_CANCEL.equals(action)){
			// Cancellation is handled in onStartCommand.
		}
	}
	

	/** If true, loading, expanding, and saving should be cancelled. */
	private volatile boolean cancelled;
	
	
	/**
	 * Handle intents that aborts certain operations such as loading or saving.
	 * @param intent The intent to stop loading, saving or expanding a file.
	 * @param flags The start flags passed to the superclass.
	 * @param startId The start id passed to the superclass.
	 * @return The result of the superclass.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)){
				// Abort the IntentService if its still loading, expanding or saving.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = PlaylistFileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy(), which also cancels an expander that is
				// starting or running.
				stopSelf();
			}
		} 		
		// The superclass queues every intent, CANCEL included. The cancel work is done above
		// because the queued copy reaches onHandleIntent only after the current work finishes, and
		// there it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
