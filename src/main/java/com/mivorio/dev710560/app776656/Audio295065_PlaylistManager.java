/*
 * An IntentService that loads, expands and saves one shared playlist on its worker thread, and
 * handles cancel requests on the calling thread before they are queued. Every state change goes
 * through setStatus, which keeps the volatile status field and a SharedPreferences entry in step,
 * so the static query methods can read progress without a service instance. A load puts its result
 * in the static currentPlaylist. An expand builds a new playlist from four string-array resources
 * plus the current playlist's metadata, replaces it, and may then save it. Outcomes are reported
 * to listeners only through broadcasts.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service for loading, expanding & saving playlists.
 * Also cancels loading, expanding & saving.
 */
public class Audio295065_PlaylistManager extends IntentService
{
	/**
	 * Holds the loader of the latest load or save, so onStartCommand and onDestroy can cancel it
	 * from another thread while the worker thread is still using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set when a CANCEL request arrives. It is checked after a load and before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus. The broadcasts read this field rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives each service instance. It is shared by load, expand, save and the
	 * static getter and setter.
	 */
	private static Playlist currentPlaylist;

	public Audio295065_PlaylistManager()
		{super("Audio295065_PlaylistManager");}

	static Playlist getCurrentPlaylist()
		{return currentPlaylist;}

	/**
	 * Returns a playlist only when the load succeeds and the data is fresh enough. Otherwise it
	 * returns null and leaves the reason in the status. A maxAge of zero or less turns off the age
	 * check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
			try
			{
				// Taken before the load, so the time spent reading the file does not count toward
				// the data's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING and the caller sets
				// CANCELLED_LOADING; a failed load sets ERROR_LOADING and the caller sends
				// PLAYLIST_NOT_LOADED.
				if (loader.isCancelled())
					// cancelled: no playlist is returned
					;
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					// check for out-of-date playlists
					long dataAge = now - loader.timestamp;
					// With maxAge of one day (86,400,000 ms) and a timestamp two days old, dataAge
					// is 172,800,000, so the playlist is STALE and null is returned. A negative
					// dataAge, meaning a timestamp in the future, is also treated as STALE.
					if (maxAge > 0 && (dataAge < 0 || dataAge > maxAge))
						setStatus(PlaylistStatus.STALE);
					else
					{
						pl = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfEx)
				{setStatus(PlaylistStatus.NOT_FOUND);}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		return pl;
	}

	/**
	 * Reads the persisted status, so other components can check progress without a service
	 * instance. Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus rc = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = cw.getSharedPreferences("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				rc = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return rc;
	}

	static void setCurrentPlaylist(Playlist pl)
		{currentPlaylist = pl;}

	/**
	 * On success it sets SAVED, broadcasts PLAYLIST_SAVED with the filename, and returns early.
	 * For a null playlist, a null or empty filename, or an IOException, it falls through to
	 * ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Reports an error if the playlist is null, the filename is empty/null or saving fails
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field makes it visible to CANCEL. onDestroy
			// leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Notify listeners that the playlist was saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
				{e.printStackTrace();}
		}
		// Reached both for invalid input and after an IOException, because only the success path
		// returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so the new status is persisted before any broadcast that
	 * follows. Receivers that call getStatus therefore see the value matching the broadcast.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancellation
	 * occurred. The filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify listeners of the error and the current status
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper cw)
		{return (getStatus(cw) == PlaylistStatus.EXPANDING);}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus s = getStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
		{super.onCreate();}

	/**
	 * Cancels the loader by setting its state directly and the expander through cancel(). The
	 * loader is skipped while the status is SAVING.
	 */
	@Override
	public void onDestroy()
	{
		// if we got killed, make sure we abort anything that's in progress,
		// but not while saving
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs on the worker thread and handles one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				// When the intent has no max-age extra, playlists older than one day count as
				// stale.
				long maxAge = intent.getLongExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename))
				{
					Playlist pl = loadPlaylist(filename, maxAge);
					// A cancel that arrived during the load wins over the result, even when a
					// playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (pl != null)
					{
						if (pl != null)
						{
							// Notify listeners that the playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers calling
							// getCurrentPlaylist get the new playlist.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Notify listeners that the playlist was not loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
						// ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached when the FILENAME extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Takes one snapshot of the static field, so the id, title and metadata all come
				// from the same playlist even if currentPlaylist changes meanwhile.
				final Playlist unexpandedPlaylist = currentPlaylist;
				String unexpandedId = null;
				Playlist pl = null;
				if (unexpandedPlaylist != null)
				{
					unexpandedId = unexpandedPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
					// True only when the flag is set and the filename is not empty. A missing
					// (null) filename passes this test, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = (!"".equals(filename) && intent
							.getBooleanExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// A cancel already received stops the request before any resources are read.
					// The status becomes CANCELLED_EXPANDING and the method returns at once.
					if (cancelled)
					{
						pl = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The expander is built with the old playlist's id and title and given
							// its description, link, image and category. The four resource arrays
							// supply the tracks, and expand(...).build() yields the new playlist.
							expander = new Playlist.PlaylistExpander(unexpandedId, unexpandedPlaylist.title);
							if (expander != null)
							{
								final String files[] = res.getStringArray(filesResId);
								final String titles[] = res.getStringArray(titlesResId);
								final String descriptions[] = res.getStringArray(descriptionsResId);
								final String trackTypes[] = res.getStringArray(trackTypesResId);
								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;
								expander.imageUrl = unexpandedPlaylist.imageUrl;
								expander.category = unexpandedPlaylist.category;
								pl = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion is reported in place of any built result.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedId);
					}
					else if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						if (pl != null)
						{
							// Notify listeners that the playlist was expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before listeners are
							// told its id.
							currentPlaylist = pl;
							broadcastIntent.putExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.PLAYLIST_ID", pl.id);
							sendBroadcast(broadcastIntent);
						}
						// Saving runs in the same worker call after the broadcast, so the status
						// moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (saveExpandedPlaylist)
							savePlaylist(pl, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, unexpandedId);
					}
				}
				else
				{
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.action.SAVE".equals(action))
			{
				// Marks SAVING even when savePlaylist goes on to reject its input and set
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev710560.app776656.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles a cancel request immediately, then queues the intent for onHandleIntent().
	 *
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued. A CANCEL therefore reaches the
		// running job at once instead of waiting behind it, and the queued CANCEL intent is later
		// ignored by onHandleIntent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev710560.app776656.Audio295065.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Queue the intent for onHandleIntent on the worker thread
		return super.onStartCommand(intent, flags, startId);
	}
}
