/*
 * Runs playlist load, expand and save requests as an IntentService. Each ACTION_ intent is handled
 * in turn on the worker thread, and the outcome goes out as a BROADCAST_ intent carrying a
 * filename, playlist id or status as extras. Loading and expanding leave their result in the
 * static currentPlaylist, which later EXPAND and SAVE requests use as input, so these need an
 * earlier successful LOAD or EXPAND, or a setCurrentPlaylist call. Each status change goes both to
 * a field and to shared preferences, so the static helpers can read progress from any context.
 * CANCEL is handled in onStartCommand on the main thread and sets flags that the worker checks
 * after its current step.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295054_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.action.SAVE";
	public static final String BROADCAST_ERROR = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * 24 h × 60 min × 60 s × 1000 ms. It is the default maximum age of a loaded playlist when LOAD
	 * carries no MAX_AGE_MILLISECS extra.
	 */
	public static final int MILLISECS_PER_DAY = 86400000;
	public static final String PREFS = "com.mivorio.dev710560.app776656.Audio295054.PlaylistManager";
	public static final String PREF_KEY_STATUS = "STATUS";
	/**
	 * Static, so it is shared by every instance in the process; a playlist kept by one service run
	 * is still there for the next EXPAND or SAVE after the service is recreated.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread in onHandleIntent and read or changed
	 * on the main thread in onStartCommand and onDestroy. The loader field holds the loader of
	 * whichever load or save ran last.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Copy of the value setStatus last stored; onDestroy, broadcastError and the not-loaded
	 * broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL intent; LOAD and EXPAND check it to report a cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio295054_PlaylistManager()
	{
		// Call IntentService constructor, passing the name for this one
		super("Audio295054_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Returns null on cancel, failure, stale data or missing file; the status is set to say which,
	 * except on cancel, where it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null)
		{
			try
			{
				// now is taken before load, so the age is measured from when the request started,
				// not from when reading finished.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A cancelled load leaves the status at LOADING here; onHandleIntent then turns it
				// into CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
				{
					playlist = null;
					if (loader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Only accept the stored playlist if it is not older than maxAgeMillis (no limit when <= 0)
					long age = now - loader.timestamp;
					// Example: with the default max of 86400000 and a timestamp 3600000 ms before
					// now, age is 3600000 and the playlist is FRESH. A timestamp 90000000 ms back,
					// or any timestamp after now (negative age), gives STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it is caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status rather than the field, so it works without a service instance,
	 * and returns UNKNOWN when nothing has been stored yet. A stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast, and the loader is not touched.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			// The loader field is reused for saving, which is why onDestroy checks for SAVING
			// before cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
			
					// Notify client(s)
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status name, so callers set the failing status before calling this. The
	 * filename and playlist id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING.equals(getStatus(contextWrapper));
	}
	
	/**
	 * These helpers read the persisted status, so they report the last state any service run
	 * stored, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel loading or expanding if still running, but never cancel saving.
		if (!PlaylistStatus.SAVING.equals(status))
		{
			// Only a pending or running loader is marked cancelled; a finished one keeps its
			// state.
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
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
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve data from intent
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// Defaults to one day; zero or less turns off the age limit in loadPlaylist.
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", MILLISECS_PER_DAY);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// Try and load the playlist from file
					final Playlist basePlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancel during loading is
					// reported as CANCELLED_LOADING even if a playlist came back. The expander
					// test reads whichever expander this instance created last.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (basePlaylist != null)
					{
						if (basePlaylist != null)
						{
							// Notify client(s)
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist for subsequent requests to this service
							currentPlaylist = basePlaylist;
							loadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// Notify client(s)
						Intent notLoadedIntent = new Intent();
						// The STATUS extra tells receivers the reason loadPlaylist recorded, such
						// as STALE, NOT_FOUND or ERROR_LOADING.
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist kept by an earlier LOAD or EXPAND; with none, it
				// fails at once with ERROR_EXPANDING.
				final Playlist basePlaylist = currentPlaylist;
				
				if (basePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Retrieve data from intent
					final int fileArrayId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleArrayId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionArrayId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs the flag and a non-empty filename. A null
					// filename passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra
						("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					Playlist expandedPlaylist = null;
					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled)
					{
						// Playlist expanding was cancelled.  Can't expand.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (basePlaylist != null ? basePlaylist.id : null));
						return;
					}
					else if (basePlaylist != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Expand the current playlist
							expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(fileArrayId);
								String[] titles = resources.getStringArray(titleArrayId);
								String[] descriptions = resources.getStringArray(descriptionArrayId);
								String[] trackTypes = resources.getStringArray(trackTypesArrayId);
								// Copies the base playlist's metadata onto the expander so the
								// built playlist keeps it.
								expander.title = basePlaylist.title;
								expander.author = basePlaylist.author;
								expander.description = basePlaylist.description;
								expander.artwork = basePlaylist.artwork;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand takes precedence over any built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, (basePlaylist != null ? basePlaylist.id : null));
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						if (expandedPlaylist != null)
						{
							// Notify client(s)
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Keep the playlist for subsequent requests to this service
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						
						// The save starts only after EXPANDED is stored and broadcast, and its own
						// outcome goes out as a separate SAVED or error broadcast.
						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, (basePlaylist != null ? basePlaylist.id : null));
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// currentPlaylist is whatever the last successful LOAD or EXPAND left;
				// savePlaylist reports ERROR_SAVING when it is null.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread for each start request, before the intent is queued for
		// onHandleIntent, so a CANCEL can reach a load or expand still running on the worker.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// stopSelf ends the service, which leads to onDestroy. The CANCEL intent is still
				// handed to super below, and onHandleIntent does nothing with it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
