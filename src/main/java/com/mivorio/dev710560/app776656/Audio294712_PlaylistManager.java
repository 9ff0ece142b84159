/*
 * Loads, expands and saves a single playlist held in a static field, handling one intent at a time
 * on the IntentService worker thread. Each step records its progress as a status, both in a field
 * and in private shared preferences, so other components can query it through the static status
 * helpers. Each outcome is announced by a broadcast carrying filename, status or playlist id
 * extras. A CANCEL intent is caught in onStartCommand on the main thread. There it sets a flag and
 * cancels the current loader or expander before queued work checks them.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294712_PlaylistManager extends IntentService
{
	public Audio294712_PlaylistManager()
	{
		super("Audio294712_PlaylistManager");
		// Until the first setStatus call this value lives only in the field and is not written to
		// preferences.
		status= PlaylistStatus.UNKNOWN;
	}

	static Playlist getPlaylist()
	{
		return playlist;
	}

	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loaded= null;
		// Kept in a field so that onStartCommand and onDestroy can mark it cancelled while it
		// runs.
		loader= new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long now= System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Reject the stored playlist when it is older than the allowed age
					long age= now - loader.timestamp;
					// A maxAge of zero or less turns the check off, and a negative age (a stored
					// time in the future) is also rejected; saved at 1000 with now 5000 and maxAge
					// 3000 gives age 4000, so STALE.
					if(maxAge > 0L && (age < 0L || age > maxAge))
					{
						loaded= null;
						setStatus(PlaylistStatus.STALE);
					} else
					{
						loaded= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else
				{
					// Status stays LOADING here, and onHandleIntent turns that into ERROR_LOADING
					// or CANCELLED_LOADING.
					loaded= null;
				}
			}
            catch(FileNotFoundException filenotfoundexception)
			{
				loaded= null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				loaded= null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loaded;
	}

	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences= contextwrapper.getSharedPreferences("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			// The stored enum name is turned back into a status; an absent key gives UNKNOWN.
			playliststatus= PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	static void setPlaylist(Playlist newPlaylist)
	{
		playlist= newPlaylist;
	}

	private void savePlaylist(Playlist toSave, String filename)
	{
		// A null playlist or a null or empty filename skips saving and falls through to the
		// ERROR_SAVING broadcast.
		if(toSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader= new Playlist.PlaylistLoader(toSave);
			if(loader == null)
			{
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error path below.
				return;
			}
            catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status= playliststatus;
		// Uses the same preferences name that getStatus reads, and commit writes synchronously, so
		// other components see the new value once this returns.
		SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager", MODE_PRIVATE);
		if (sharedpreferences != null)
		{
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", playliststatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
    {
		Intent intent= new Intent();
		intent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		// Sends whatever status is current, so callers set the error status before calling this.
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		if(playlistId != null)
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= getStatus(contextwrapper);
		boolean loadingOrExpanding;
		if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
			loadingOrExpanding= true;
		else
			loadingOrExpanding= false;
		return loadingOrExpanding;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= getStatus(contextwrapper);
		boolean savingOrExpanding;
		if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
			savingOrExpanding= true;
		else
			savingOrExpanding= false;
		return savingOrExpanding;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a load or an expansion still pending or
		// running is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action= intent.getAction();
			if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename= intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// Used only when the intent has no max-age extra; zero or less turns the age check
				// off.
				long maxAge= intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if(filename != null && !"".equals(filename))
				{
					Playlist loaded= loadPlaylist(filename, maxAge);
					// Cancellation can come from the flag set in onStartCommand or from the loader
					// or expander's own state.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					if(loaded != null)
					{
						if(loaded != null)
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory("android.intent.category.DEFAULT");
							// The playlist is published before the broadcast, so receivers that
							// call getPlaylist see the new one.
							setPlaylist(loaded);
							loadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(loadedIntent);
						}
					}
					else
					{
						// loadPlaylist may already have set STALE or NOT_FOUND; only a status
						// still at LOADING becomes ERROR_LOADING, so the broadcast keeps the
						// specific reason.
						if(status == PlaylistStatus.LOADING)
							setStatus(PlaylistStatus.ERROR_LOADING);
						Intent notLoadedIntent= new Intent();
						notLoadedIntent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory("android.intent.category.DEFAULT");
						notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from an earlier load or expansion; if there is none,
				// ERROR_EXPANDING is sent with no id.
				Playlist current= playlist;
				if(current != null)
				{
					String playlistId = current.id;
					int filesResId= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename= intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding = false;
                    // A null filename also passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if(!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						saveAfterExpanding = true;
					}
					Playlist expanded;
                    // A cancel that arrived before this point returns without building anything.
                    if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						expanded = null;
						return;
					}
					else if (current != null)
					{
						Resources resources= getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL can reach it; it takes the current
							// playlist's id, title and other fields along with the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(current.id, current.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = current.description;
								expander.imageUrl = current.imageUrl;
								expander.author = current.author;
								expander.webUrl = current.webUrl;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								expanded = null;
							}
						}
						else
						{
							expanded = null;
						}
					}
					else
					{
						expanded = null;
					}
					// Cancellation is checked first, so a cancelled expansion reports
					// CANCELLED_EXPANDING even if a result was built.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(expanded != null)
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory("android.intent.category.DEFAULT");
							setPlaylist(expanded);
							expandedIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(expandedIntent);
						}
						// Saving runs after the expanded broadcast, moving status from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.SAVE".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again for valid input, or ERROR_SAVING when the
				// playlist or filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, filename);
			} else
			"com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.CANCEL".equals(action);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here because IntentService runs intents one after another, so a CANCEL queued
		// for onHandleIntent would wait until the running work finished; this path runs at once on
		// the main thread.
		if (intent != null && "com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
				cancelled= true;
				if(loader != null)
				{
					loader.state= Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Volatile because these fields are written on the main thread in onStartCommand and onDestroy
	 * and read on the worker thread.
	 */
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getPlaylist and setPlaylist.
	 */
	private static Playlist playlist;
}
