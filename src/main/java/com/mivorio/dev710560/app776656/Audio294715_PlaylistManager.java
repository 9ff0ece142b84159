/*
 * Runs playlist work on a background worker thread: loading a stored playlist file, expanding the
 * current playlist with tracks taken from string-array resources, and saving the current playlist
 * to a file. Each request arrives as an intent whose action picks the job, and onHandleIntent
 * handles them one at a time and reports the outcome with the BROADCASTS actions and extras. Every
 * step records a PlaylistStatus in a volatile field and in private shared preferences, so other
 * components can poll progress through readStatus and the is* helpers without binding. The loaded
 * or expanded playlist lives in a static field shared with callers. A CANCEL intent is acted on in
 * onStartCommand on the main thread, so it reaches the loader or expander while the worker is
 * still busy.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294715_PlaylistManager extends IntentService
{
	/**
	 * The preferences file and key keep the name of the last status written, so the status can be
	 * read back even when no instance is running.
	 */
	static final String PREFERENCES_FILE = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager";
	static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * Actions accepted by the service; CANCEL does its work in onStartCommand, not on the worker.
	 */
	static final class ACTIONS {
		static final String LOAD   = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.LOAD";
		static final String EXPAND = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.EXPAND";
		static final String SAVE   = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.SAVE";
        static final String CANCEL = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.action.CANCEL";
	}
	static final class BROADCASTS {
		static final class ACTION {
			static final String ERROR            = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.ERROR";
			static final String PLAYLIST_LOADED  = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_LOADED";
            static final String PLAYLIST_NOT_LOADED  = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			static final String PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			static final String PLAYLIST_SAVED   = "com.mivorio.dev710560.app776656.Audio294715.PlaylistManager.broadcast.PLAYLIST_SAVED";
		}
		static final class EXTRA {
			static final String STATUS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS";
			static final String FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
			static final String PLAYLIST_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID";
		}
	}
	/**
	 * Keys read from incoming intents; absent resource ids default to 0 and an absent max age to
	 * one day.
	 */
	static final class EXTRA {
		static final String FILENAME = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME";
		static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		static final String FILES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID";
		static final String TITLES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = "com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		static final String MAX_AGE_MILLISECS = "com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS";
	}
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the most recent load or save; each call replaces it, and cancel or destroy mark it
	 * CANCELLED through its state field.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; it is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so callers reach it without an instance; a successful LOAD or EXPAND replaces it, and
	 * SAVE writes it out.
	 */
	static private Playlist currentPlaylist;
	
	public Audio294715_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio294715_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return (currentPlaylist);
	}
	
	/**
	 * Returns the playlist only if it was read intact and is fresh enough; otherwise returns null
	 * and the status says why (STALE, NOT_FOUND or ERROR_LOADING). A cancelled read returns null
	 * without changing the status, so it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillis)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try
			{
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled()
				&&  !playlistFile.hasFailed())
				{
					long playlistAge = now - playlistFile.timestamp;
					// A max age of 0 or less turns off the age check; with the default 86,400,000
					// ms a file stamped 90,000,000 ms earlier is STALE, as is one whose timestamp
					// lies in the future, since its age is negative.
					if ((maxAgeInMillis <= 0)
					|| ((playlistAge >= 0) && (playlistAge <= maxAgeInMillis)))
					{
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, since FileNotFoundException
				// is a subclass and would otherwise never be matched.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// With no stored key the result stays UNKNOWN.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREFERENCES_STATUS))
			{
				String  statusName = preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()); 
				// valueOf throws IllegalArgumentException for a name that is not a constant;
				// setStatus stores name(), so the values it writes map back.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return (status);
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist or a null or empty filename skips the file entirely and reports
		// ERROR_SAVING.
		if ((playlist != null)
		&&  (filename != null) && !("".equals(filename)))
		{
			// SAVING is recorded before writing so onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver polling readStatus
					// already sees it.
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCASTS.ACTION.PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(BROADCASTS.EXTRA.FILENAME, filename);
					sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first because broadcastError reads it; commit writes synchronously, so
		// the stored status is current before any broadcast that follows.
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREFERENCES_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCASTS.ACTION.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers set the failure status before calling this.
		broadcast.putExtra(BROADCASTS.EXTRA.STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(BROADCASTS.EXTRA.FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(BROADCASTS.EXTRA.PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// An expansion counts as loading here and as saving in isSaving, so both report busy
		// during EXPAND.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
        // A save in progress is left alone so the file is not cut short; a pending or running load
        // is only flagged, and the worker notices it on its own.
        if (status != PlaylistStatus.SAVING)
        {
	    	if ((playlistFile != null)
	        && (playlistFile.isPending() || playlistFile.isRunning()))
	        {
	    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
        }
        if ((expander != null)
        &&  (expander.isPending() || expander.isRunning()))
        {
        	expander.cancel();
        }
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTIONS.LOAD.equals(action))
			{
				Playlist playlist;
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA.FILENAME);
				// 1000 * 60 * 60 * 24 is 86,400,000 ms, one day.
				long maxAgeInMillis = intent.getLongExtra(EXTRA.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename != null) && !("".equals(filename)))
				{
					playlist = loadPlaylist(filename, maxAgeInMillis);
					// The cancel check comes before the result check, so a cancelled request is
					// reported as CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (playlistFile != null) && playlistFile.isCancelled() || (expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCASTS.ACTION.PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(BROADCASTS.EXTRA.FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else
					{
						// No cancellation and no playlist: the status sent here holds the reason,
						// such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCASTS.ACTION.PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(BROADCASTS.EXTRA.STATUS, status.name());
						broadcast.putExtra(BROADCASTS.EXTRA.FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTIONS.EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist;
				Playlist newPlaylist = null;
				oldPlaylist = currentPlaylist;
				final boolean save;
				if (oldPlaylist != null)
				{
					String currentPlaylistId = oldPlaylist.id;
					// All four ids must name string arrays; getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA.FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA.TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA.DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA.TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA.FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, and savePlaylist then reports it as ERROR_SAVING.
					save = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA.SAVE_AFTER_EXPANDING, false));
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					}
					else if (oldPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander starts from the old id and title, and the metadata
							// copied below carries over, so the new playlist keeps the same
							// identity.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null)
							{
								final String[] resFiles = resources.getStringArray(filesResId);
								final String[] resTitles = resources.getStringArray(titlesResId);
								final String[] resDescriptions = resources.getStringArray(descriptionsResId);
								final String[] resTrackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								expander.author = oldPlaylist.author;
								expander.artwork = oldPlaylist.artwork;
								newPlaylist = expander.expand(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
						}
					}
					// Prevents a second error broadcast for a cancel that was already reported.
					if (status == PlaylistStatus.CANCELLED_EXPANDING)
					{
						// Already reported when the cancel was seen above.
					}
					else if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCASTS.ACTION.PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before
							// PLAYLIST_EXPANDED goes out, and any save runs after, so the expanded
							// broadcast always precedes PLAYLIST_SAVED.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(BROADCASTS.EXTRA.PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (save)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error carries no
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTIONS.SAVE.equals(action))
			{
				// With no current playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA.FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTIONS.CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
		// Cancel requests are handled here, before the queued intents run
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTIONS.CANCEL.equals(action))
			{
	            // This runs on the main thread as soon as the intent arrives, so it can flag work
	            // that the worker thread is in the middle of; stopSelf then leads to onDestroy.
	            cancelled = true;
	        	if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	if (expander != null) expander.cancel();
	        	stopSelf();
			}
		}
	    
    	// The CANCEL intent is still queued here, and onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
}
