/*
 * A background service that loads, expands and saves playlists, handling one queued intent at a
 * time and reporting each outcome by broadcast. onHandleIntent dispatches the LOAD, EXPAND and
 * SAVE actions. loadPlaylist and savePlaylist wrap a Playlist.PlaylistLoader, while EXPAND builds
 * a Playlist.PlaylistExpander from four string-array resources. Each phase change goes through
 * setStatus, which keeps the status in a field and in private shared preferences, so the static
 * getStatus helpers can read it from any context. The static currentPlaylist holds the last loaded
 * or expanded playlist, so EXPAND and SAVE need a prior LOAD or setCurrentPlaylist.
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

public class Audio295057_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onHandleIntent sets it on the worker thread, while onStartCommand and
	 * onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set only by a CANCEL intent; LOAD and EXPAND check it when their work ends, to report
	 * cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and the static accessors can share
	 * it.
	 */
	private static Playlist currentPlaylist;

	public Audio295057_PlaylistManager()
	{
		super("Audio295057_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is handled here, on the main thread, because the worker thread may be busy with
		// the running intent. The intent is still passed to super and queued, but onHandleIntent
		// matches none of its branches for it.
		if (intent != null && "com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				// The loader is stopped by writing its state directly, while the expander has its
				// own cancel method.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Without an intent, no status is set and no broadcast is sent.
		if (intent == null)
		{
			return;
		}
		String action = intent.getAction();
		if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
			// Defaults to one day.
			final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			// A missing or empty filename fails before any loader is created; the error broadcast
			// then has no filename extra when the filename is null.
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked only after loading returns, so a cancelled load ends as
				// CANCELLED_LOADING even if loadPlaylist already set another status.
				if (cancelled
					|| loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
		    		// A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS
		    		// extra lets receivers tell these apart.
		    		if (playlist != null)
					{
		    			Playlist pl = playlist;
		    			if (pl != null)
		    			{
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_LOADED");
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				
		    				// The playlist is stored before the broadcast, so PLAYLIST_LOADED
		    				// receivers can fetch it through getCurrentPlaylist.
		    				currentPlaylist = pl;
		    				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		    				sendBroadcast(broadcastIntent);
		    			}
		    		}
		    		else
					{
		    			Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist pl = currentPlaylist;
			if (pl != null)
			{
				String plID = pl.id;
				int filesArrayID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descsArrayID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int typesArrayID = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// A null filename passes the emptiness test, so with the flag set savePlaylist is
				// still called and ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist expandedPlaylist = null;
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				}
				else if (pl != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						// The new expander goes into the shared field, so CANCEL and onDestroy can
						// reach it during expansion.
						expander = new Playlist.PlaylistExpander(pl.id, pl.title);
						if (expander != null)
						{
							String[] files = res.getStringArray(filesArrayID);
							String[] titles = res.getStringArray(titlesArrayID);
							String[] descs = res.getStringArray(descsArrayID);
							String[] types = res.getStringArray(typesArrayID);
							Playlist.PlaylistExpander customExpander = expander;
							// The current playlist's metadata is copied onto the expander, so the
							// built playlist keeps it.
							customExpander.author = pl.author;
							customExpander.description = pl.description;
							customExpander.title = pl.title;
							customExpander.artwork = pl.artwork;
							expandedPlaylist = customExpander.expand(files, titles, descs, types).build();
						}
					}
				}
				// Cancellation wins over a built result, so a cancelled expansion never replaces
				// currentPlaylist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, plID);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					pl = expandedPlaylist;
					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
	    				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				
	    				currentPlaylist = pl;
	    				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", pl.id);
	    				sendBroadcast(broadcastIntent);
					}
					// With saving requested, the status moves from EXPANDED to SAVING, then to
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(pl, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, plID);
				}
			}
			else
			{
				// With no current playlist, the error broadcast carries neither a filename nor a
				// playlist ID.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			// SAVE writes whatever currentPlaylist holds at that moment; a null playlist or
			// filename ends in ERROR_SAVING.
			savePlaylist(
				currentPlaylist,
				intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME"));
		}
	}

	/**
	 * Saves through a loader that wraps the playlist and broadcasts PLAYLIST_SAVED on success.
	 * Rejected input or an IOException leaves success false, which sets ERROR_SAVING and sends the
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		boolean success = false;
		if (pl != null && filename != null && !"".equals(filename))
		{
			try
			{
				setStatus(PlaylistStatus.SAVING);
				// Stored in the shared field; while the status is SAVING, onDestroy leaves this
				// loader running.
				loader = new Playlist.PlaylistLoader(pl);
				if (loader == null)
				{
					return;
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * All error and cancel outcomes share one action, and STATUS carries the current status, so
	 * callers run setStatus first to name the failure.
	 */
	private void broadcastError(String filename, String plID)
	{
		Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		}
		if (plID != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", plID);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Called only from the worker thread, so the blocking commit does not stall the main thread.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only when it loads fresh, else null with the status saying why. With
	 * maxAge 86400000 and a timestamp 90000000 ms old, the age is above maxAge, so the result is
	 * STALE and null. A future timestamp gives a negative age and is also stale, and a maxAge of 0
	 * or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the load's own duration does not count
				// toward the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = currentTime - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
					{
						// Too old.
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
	 * stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper c)
	{
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295057.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				s = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
			}
		}
		return s;
	}

	static boolean isLoading(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper c)
	{
		PlaylistStatus s = getStatus(c);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Lets other code seed the playlist that EXPAND and SAVE use, without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
