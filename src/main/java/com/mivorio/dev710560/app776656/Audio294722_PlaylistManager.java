/*
 * Runs playlist loading, expanding and saving one request at a time on an IntentService worker
 * thread, and reports each outcome by broadcast. onHandleIntent dispatches on the intent action.
 * LOAD reads a file into the static currentPlaylist, EXPAND builds a new playlist from
 * string-array resources and replaces currentPlaylist, and SAVE writes currentPlaylist to a file,
 * so a successful LOAD must come before EXPAND or SAVE. Each step records a PlaylistStatus both in
 * a field and in private SharedPreferences, where the static query methods read it. CANCEL is
 * handled in onStartCommand so it can stop work already running.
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

public class Audio294722_PlaylistManager extends IntentService
{
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy, on the main
	 * thread, cancel them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before
	 * starting.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError reports its name and
	 * onDestroy tests it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives one service instance: LOAD and EXPAND store into it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio294722_PlaylistManager()
	{
		super("Audio294722_PlaylistManager");
	}

	/**
	 * Reads the status persisted by setStatus, so callers outside the running service can query
	 * progress; if no status has been stored yet, the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper parentContext)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = parentContext.getSharedPreferences("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager", Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so an expansion reports
	 * true from both.
	 */
	static boolean isLoading(ContextWrapper parentContext)
	{
		PlaylistStatus status = readStatus(parentContext);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper parentContext)
	{
		return (readStatus(parentContext) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper parentContext)
	{
		PlaylistStatus status = readStatus(parentContext);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Writes the field first, then the preference with commit, which writes synchronously, so a
	 * readStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (null != editor)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
	 * at once instead of waiting behind the LOAD or EXPAND it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (null != intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				
				if (null != playlistLoader)
				{
					// The loader is cancelled by setting its state directly, while the expander is
					// cancelled through its cancel method.
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != playlistExpander)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		//	Cancel the loader if the Service is destroyed, unless playlist is being saved
		if (status != PlaylistStatus.SAVING)
		{
			if (null != playlistLoader)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		//	Always cancel the expander
		if (null != playlistExpander)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so LOAD, EXPAND and SAVE requests never
	 * overlap; only CANCEL can interrupt them, from onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			if ("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// The default is 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int
				// before the widening to long.
				final long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 24 * 60 * 60 * 1000);	//	Default to one days worth of milliseconds!
				Playlist playlist = null;

				// A null or empty filename skips loading and is reported as ERROR_LOADING.
				if ((null != filename) && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					
					//	If cancelled, we might as well just quit now!
					if (cancelled || (null != playlistLoader && playlistLoader.isCancelled()) || (null != playlistExpander && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						//	Need to post cancelled playlist loading notification
						broadcastError(filename, null);
					}
					else
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent eventIntent = new Intent();
								if (null != eventIntent)
								{
									eventIntent.setAction("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.broadcast.PLAYLIST_LOADED");
									eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									currentPlaylist = playlist;	//	Store for subsequent save

									eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);		//	Path of playlist file
									sendBroadcast(eventIntent);
								}
							}
						}
						else
						{
							Intent eventIntent = new Intent();
							if (null != eventIntent)
							{
								eventIntent.setAction("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
								eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
								eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());					//	Current status
								eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);						//	Path of playlist file
								
								sendBroadcast(eventIntent);
							}
						}					
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					//	Need to post invalid filename playlist loading error notification
					broadcastError(filename, null);
				}
			}
			
			else if ("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				//	Needs to be some currently loaded playlist in Static class reference
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				boolean saveWhenDone = false;
				boolean cancelledEarly = false;
				// Starts empty so that, when no playlist is loaded, saveWhenDone stays false and
				// nothing is saved.
				String filename = "";
				if (null != playlist)
				{
					String playlistId = playlist.id;
					// Each resource id defaults to 0 when the extra is absent; the four arrays are
					// handed to expand together.
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the SAVE_AFTER_EXPANDING extra to be true as
					// well as a filename.
					saveWhenDone = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					//	If cancelled already, we might as well just quit now!
					if (cancelled)
					{
						cancelledEarly = true;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//	Need to post cancelled playlist expanding notification
						broadcastError(null, playlist.id);
					}
					else
					{
						if (null != playlist)
						{
							final Resources res = getResources();
							if (null != res)
							{
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (null != playlistExpander)
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
									
									// The metadata of the source playlist is copied onto the
									// expander so the built playlist keeps its title, image,
									// description and author.
									playlistExpander.title = playlist.title;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.description = playlist.description;
									playlistExpander.author = playlist.author;
									
									expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build(); 
								}
							}
						}
					}
					
					//	If cancelled, we might as well just quit now!
					if (!cancelledEarly && (null != playlistExpander) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						//	Need to post cancelled playlist expanding notification
						broadcastError(null, playlistId);
					}
					else if (!cancelledEarly)
					{
						if (null != expandedPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (null != expandedPlaylist)
							{
								Intent eventIntent = new Intent();
								if (null != eventIntent)
								{
									eventIntent.setAction("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
									eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
									
									// The expanded playlist replaces the loaded one, so a later
									// SAVE writes the expanded version.
									currentPlaylist = expandedPlaylist;	//	Store for subsequent save
									
									eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);	//	Id of expanded playlist
									sendBroadcast(eventIntent);
								}
							}

							//	Do any saving required...
							if (saveWhenDone)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							//	Need to post playlist expanding error notification
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					//	Need to post playlist expanding error notification
					broadcastError(null, null);
				}
			}
			
			else if ("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				//	Needs to be some currently loaded playlist in Static class reference
				final Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if ("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.action.CANCEL".equals(action))
			{
				//	Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and the file is
	 * fresh enough; otherwise it returns null and leaves the reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;

		playlistLoader = new Playlist.PlaylistLoader();

		if (null != playlistLoader)
		{
			try
			{
				// The current time is taken before loading, so the file's age is measured from
				// when the request started.
				long now = System.currentTimeMillis();
				//	Start playlist loading
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// maxAge of zero or less accepts any age. With maxAge 86,400,000 and timestamp
					// 3,600,000 ms before now, age is 3,600,000 and the file is FRESH; a timestamp
					// after now makes age negative and the file STALE.
					if ((0 >= maxAge) || ((age >= 0) && (age <= maxAge)))
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Used both by SAVE and after an expansion; any null or empty argument, or an IOException
	 * while writing, ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saveSuccessful = false;
		if ((null != playlist) && (null != filename) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing playlistLoader with one that holds this playlist lets onDestroy, which
			// sees SAVING, leave the write running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (null != playlistLoader)
			{
				try
				{
					playlistLoader.save(this, filename);
					saveSuccessful = true;
					
					setStatus(PlaylistStatus.SAVED);
					//	Send playlist saved broadcast...
					Intent eventIntent = new Intent();
					if (null != eventIntent)
					{
						eventIntent.setAction("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.broadcast.PLAYLIST_SAVED");
						eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						//	currentPlaylist stays the same as this is save, not copy
	
						eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);		//	Path of playlist file
						sendBroadcast(eventIntent);
					}

				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		if (!saveSuccessful)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			//	Need to post playlist saving error notification
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every error broadcast carries the current status name, so receivers can tell which step
	 * failed; the filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent eventIntent = new Intent();
		if (null != eventIntent)
		{
			eventIntent.setAction("com.mivorio.dev710560.app776656.Audio294722.PlaylistManager.broadcast.ERROR");
			eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
			eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());			//	Current status
			if (null != filename)
			{
				eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);			//	Path of playlist file
			}
			if (null != playlistId)
			{
				eventIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);		//	Playlist Id of playlist
			}
			sendBroadcast(eventIntent);
		}
	}
}
