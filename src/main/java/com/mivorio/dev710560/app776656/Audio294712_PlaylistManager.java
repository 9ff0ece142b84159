package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the shared playlist. It records every status
 * change in shared preferences so other components can poll it.
 */
public class Audio294712_PlaylistManager extends IntentService
{
	public Audio294712_PlaylistManager()
	{
		super("Audio294712_PlaylistManager");
		status= PlaylistStatus.UNKNOWN;
	}

	/**
	 * The playlist is held statically so activities can read it after the loaded or expanded
	 * broadcast.
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Returns null on any failure and records the reason as the status. An age of 0 or less turns
	 * off the staleness check.
	 */
	private Playlist loadPlaylist(String s, long l)
	{
		Playlist playlist1= null;
		loader= new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				long l1= System.currentTimeMillis();
				loader.load(this, s);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					// Reject the stored playlist when it is older than the allowed age
					long l2= l1 - loader.timestamp;
					// A timestamp in the future, which gives a negative age, is treated as stale
					// too.
					if(l > 0L && (l2 < 0L || l2 > l))
					{
						playlist1= null;
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist1= loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else
				{
					// A cancelled or failed read leaves the status at LOADING, and the caller
					// decides the final status.
					playlist1= null;
				}
			}
            catch(FileNotFoundException filenotfoundexception)
			{
				playlist1= null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch(IOException ioexception)
			{
				ioexception.printStackTrace();
				playlist1= null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist1;
	}

	/**
	 * Reads the status other processes or components last persisted. An unknown stored name makes
	 * valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= PlaylistStatus.UNKNOWN;
		SharedPreferences sharedpreferences= contextwrapper.getSharedPreferences("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager", MODE_PRIVATE);
		if(sharedpreferences != null && sharedpreferences.contains("STATUS"))
		{
			playliststatus= PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playliststatus;
	}

	static void setPlaylist(Playlist playlist1)
	{
		playlist= playlist1;
	}

	/**
	 * A null playlist or an empty file name falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist1, String s)
	{
		if(playlist1 != null && s != null && !"".equals(s))
		{
			setStatus(PlaylistStatus.SAVING);
			loader= new Playlist.PlaylistLoader(playlist1);
			if(loader == null)
			{
				return;
			}
			try {
				loader.save(this, s);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory("android.intent.category.DEFAULT");
				intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", s);
				sendBroadcast(intent);
				return;
			}
            catch(IOException ioexception)
			{
				ioexception.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(s, null);
	}

	private void setStatus(PlaylistStatus playliststatus)
	{
		status= playliststatus;
		// commit() writes synchronously, so pollers of getStatus see the new value before any
		// broadcast that follows.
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

	private void broadcastError(String s, String s1)
    {
		Intent intent= new Intent();
		intent.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if(s != null)
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", s);
		if(s1 != null)
			intent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", s1);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper contextwrapper)
	{
		return getStatus(contextwrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= getStatus(contextwrapper);
		boolean flag;
		if(playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
			flag= true;
		else
			flag= false;
		return flag;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
	{
		PlaylistStatus playliststatus= getStatus(contextwrapper);
		boolean flag;
		if(playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
			flag= true;
		else
			flag= false;
		return flag;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// An in-progress save is not interrupted when the service is destroyed.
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
			String s= intent.getAction();
			if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.LOAD".equals(s))
			{
				setStatus(PlaylistStatus.LOADING);
				String s1= intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// The default maximum age is 0x5265c00 ms, which is 86,400,000 ms, or 24 hours.
				long l= intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
				if(s1 != null && !"".equals(s1))
				{
					Playlist playlist1= loadPlaylist(s1, l);
					// A cancellation checked here takes priority over any result, even a loaded
					// playlist.
					if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(s1, null);
					}
					else
					if(playlist1 != null)
					{
						if(playlist1 != null)
						{
							Intent intent1 = new Intent();
							intent1.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_LOADED");
							intent1.addCategory("android.intent.category.DEFAULT");
							setPlaylist(playlist1);
							intent1.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", s1);
							sendBroadcast(intent1);
						}
					}
					else
					{
						if(status == PlaylistStatus.LOADING)
							setStatus(PlaylistStatus.ERROR_LOADING);
						Intent intent2= new Intent();
						intent2.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory("android.intent.category.DEFAULT");
						intent2.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", s1);
						sendBroadcast(intent2);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(s1, null);
				}
			} else if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.EXPAND".equals(s))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from the playlist already held in memory, so a LOAD must have
				// succeeded first.
				Playlist playlist2= playlist;
				if(playlist2 != null)
				{
					String s2 = playlist2.id;
					// Each id names a string array resource, and the four arrays are passed in
					// parallel to the expander.
					int i= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					int j= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					int k= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int l1= intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String s4= intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					boolean flag = false;
                    // A save is requested only when a file name is given and SAVE_AFTER_EXPANDING
                    // is true.
                    if(!"".equals(s4) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
						flag = true;
					}
					Playlist playlist3;
                    if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist2.id);
						playlist3 = null;
						return;
					}
					else if (playlist2 != null)
					{
						Resources resources= getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
							if (expander != null) {
								String[] files = resources.getStringArray(i);
								String[] titles = resources.getStringArray(j);
								String[] descriptions = resources.getStringArray(k);
								String[] trackTypes = resources.getStringArray(l1);
								expander.description = playlist2.description;
								expander.imageUrl = playlist2.imageUrl;
								expander.author = playlist2.author;
								expander.webUrl = playlist2.webUrl;
								playlist3 = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								playlist3 = null;
							}
						}
						else
						{
							playlist3 = null;
						}
					}
					else
					{
						playlist3 = null;
					}
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, s2);
					} else if(playlist3 != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if(playlist3 != null)
						{
							Intent intent4 = new Intent();
							intent4.setAction("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent4.addCategory("android.intent.category.DEFAULT");
							// The playlist is published before the broadcast so that receivers can
							// read it right away.
							setPlaylist(playlist3);
							intent4.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlist3.id);
							sendBroadcast(intent4);
						}
						// The save runs only after the expanded broadcast is sent, which moves the
						// status from EXPANDED to SAVING.
						if(flag)
							savePlaylist(playlist3, s4);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, s2);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.SAVE".equals(s))
			{
				String s5 = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, s5);
			} else
			"com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.CANCEL".equals(s);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int j)
	{
		// Cancel is handled here, not in onHandleIntent, because the intent queue would only
		// deliver it after the current job had finished.
		if (intent != null && "com.mivorio.dev710560.app776656.Audio294712.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
				// The flag is checked by the running job to pick a CANCELLED status.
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
		return super.onStartCommand(intent, i, j);
	}
	
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private static Playlist playlist;
}
