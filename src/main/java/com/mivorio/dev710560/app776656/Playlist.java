package com.mivorio.dev710560.app776656;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the repeat and shuffle modes and the player
 * state shown for it. Built by a PlaylistExpander from the four track arrays of a screen, saved and
 * loaded by a PlaylistLoader.
 *
 * Track types (the *_track_types arrays): "asset", "remote" and "live" become one item each; "feed"
 * is the URL of an RSS feed whose items are fetched when the list is expanded in the background.
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the list moves on: a user's next, or the end of the track being played. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * The type of an entry that is an RSS feed URL rather than a track.
	 */
	static final String TYPE_FEED= "feed";

	/** Shared by every shuffle; see reset(). */
	private static Random random= new Random();

	public String id;
	public String title;
	/** Asset sub-folder of the asset tracks: the first segment of the id. */
	public String folder;
	/** The activity that built the list. */
	public String className;
	public String description;
	public String imageUrl;
	public String author;
	public String webUrl;
	public String link;
	public String category;
	public String artwork;
	public String format;
	public String creator;
	public String dateCreated;
	public String flags;
	public String sourceFile;
	public String sourceDate;
	public String sourceFolder;
	public String ownerType;
	public String shuffle;
	public String continuous;
	public String repeat;
	public String sortOrder;
	public String sortField;
	public String navigationAids;
	public String groupField;
	public String website;
	public String info;
	public String lastModified;
	public String sourcePath;
	public String label;
	public String mimeType;
	public String extension;
	public String artist;
	public String genre;
	public String album;
	public String timestamp;
	public String extra;
	public String copyright;
	public String image;
	public String name;
	public String created;
	public String group;
	public String albumArtFilename;
	public String randomOrder;
	public String countLimit;
	public String cacheDays;
	public RepeatMode repeatMode= RepeatMode.OFF;
	public ShuffleMode shuffleMode= ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState= AudioService.PlaybackState.Stopped;

	final ArrayList<AudioItem> items;
	/**
	 * -1 when no track is current. Any index outside the list makes getCurrentItem return null.
	 */
	private int currentIndex= -1;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id= id;
		this.title= title;
		// Copied into a new list, so later changes to the caller's list do not reach this one.
		this.items= new ArrayList<AudioItem>(items);
	}

	/**
	 * True when the track types mark an entry (a feed) that must be expanded in the background,
	 * through the PlaylistManager, before the list can be shown.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes)
	{
		Resources resources= context.getResources();
		String[] types= resources.getStringArray(typesRes);
		String[] files= resources.getStringArray(filesRes);
		// Walks files and indexes types with the same i, so types needs at least as many entries
		// as files.
		for(int i= 0; i < files.length; i++)
		{
			if(TYPE_FEED.equals(types[i]))
				return true;
		}
		return false;
	}

	/** Starts the shared shuffle sequence afresh. */
	public static void reset()
	{
		random= new Random();
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The url (cache key) of the item at index, or null. */
	public String getUrl(int index)
	{
		return isValidIndex(index) ? items.get(index).url : null;
	}

	/** -1 when no track is current. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex= index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	/** Index of this very item object, or -1. */
	public int indexOf(AudioItem item)
	{
		return items.indexOf(item);
	}

	/** Index of the first item with this url, or -1. */
	public int indexOfUri(String url)
	{
		for(int i= 0; i < items.size(); i++)
		{
			// url must not be null. Items with a null url never match.
			if(url.equals(items.get(i).url))
				return i;
		}
		return -1;
	}

	/** Same playlist: equal ids. */
	public boolean isSameAs(Playlist other)
	{
		// A list without an id is never the same as any list, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	/** For callers that pass the other list as an Object; anything but a Playlist is not the same. */
	public boolean isSameAs(Object other)
	{
		// An argument whose static type is Playlist resolves to the overload above.
		return other instanceof Playlist && isSameAs((Playlist) other);
	}

	/** The same object, or the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		if(this == other)
			return true;
		if(other == null || other.items.size() != items.size())
			return false;
		for(int i= 0; i < items.size(); i++)
		{
			if(!AudioItem.isSameTrack(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/** Reorders the items at random; the current index follows the current item. */
	public void shuffle()
	{
		AudioItem current= getCurrentItem();
		// Uses the shared Random, so reset() restarts every later shuffle.
		Collections.shuffle(items, random);
		if(current != null)
			currentIndex= items.indexOf(current);
	}

	/**
	 * Moves to the next track. At a track's end ONE_TRACK stays on it; past the last track
	 * ALL_TRACKS wraps to the first, otherwise a manual move stays on the last track and a track's
	 * end leaves no current track (-1).
	 */
	public void advance(AdvanceReason reason)
	{
		if(items.isEmpty())
			return;
		// ONE_TRACK repeats only a current track. With none (-1) the list still moves to index 0.
		if(reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return;
		int index= currentIndex + 1;
		// e.g. three items at index 2: ALL_TRACKS gives 0, TRACK_ENDED gives -1, MANUAL stays at
		// 2.
		if(index >= items.size())
		{
			if(repeatMode == RepeatMode.ALL_TRACKS)
				index= 0;
			else if(reason == AdvanceReason.TRACK_ENDED)
				index= -1;
			else
				index= items.size() - 1;
		}
		currentIndex= index;
	}

	/** Moves to the previous track; before the first, ALL_TRACKS wraps to the last. */
	public void previous()
	{
		if(items.isEmpty())
			return;
		int index= currentIndex - 1;
		if(index < 0)
			index= repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex= index;
	}

	/**
	 * Builds a Playlist: at once from a screen's resource arrays, or in a PlaylistManager's
	 * background thread, where feed entries are fetched. cancel() may come from another thread.
	 */
	public static class PlaylistExpander extends Playlist
	{
		public PlaylistSource source;

		/**
		 * volatile so a cancel() from another thread is seen by the loops that test isRunning().
		 */
		private volatile PlaylistLoader.LoaderState state= PlaylistLoader.LoaderState.PENDING;

		/** The list takes the activity's title. */
		public PlaylistExpander(Context context)
		{
			super(null, null, new ArrayList<AudioItem>());
			// Other contexts leave the title null.
			if(context instanceof Activity)
				title= ((Activity) context).getTitle().toString();
		}

		public PlaylistExpander(String id, String title)
		{
			super(id, title, new ArrayList<AudioItem>());
		}

		public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			Resources resources= context.getResources();
			return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/** Adds one item per entry of the parallel arrays; a feed entry adds the feed's items. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			moveTo(PlaylistLoader.LoaderState.RUNNING);
			// Stops early when cancelled or when a feed failed. Items added so far remain.
			for(int i= 0; i < files.length && isRunning(); i++)
			{
				if(TYPE_FEED.equals(types[i]))
					addFeedItems(files[i]);
				else
					items.add(new AudioItem(AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)), files[i], titles[i], descriptions[i]));
			}
			moveTo(PlaylistLoader.LoaderState.DONE);
			return this;
		}

		/** Reads an RSS feed: each <item> with an <enclosure url> becomes a remote track. */
		private void addFeedItems(String feedUrl)
		{
			HttpURLConnection connection= null;
			try
			{
				connection= (HttpURLConnection) new URL(feedUrl).openConnection();
				InputStream in= connection.getInputStream();
				XmlPullParser parser= Xml.newPullParser();
				// A null encoding lets the parser detect it from the document.
				parser.setInput(in, null);
				AudioItem item= null;
				StringBuilder text= new StringBuilder();
				for(int event= parser.getEventType(); event != XmlPullParser.END_DOCUMENT && isRunning(); event= parser.next())
				{
					if(event == XmlPullParser.START_TAG)
					{
						// text holds only the characters since the latest start tag.
						text.setLength(0);
						if("item".equals(parser.getName()))
							item= new AudioItem(AudioItem.Source.REMOTE, null, "", "");
						else if(item != null && "enclosure".equals(parser.getName()))
							item.url= parser.getAttributeValue(null, "url");
					}
					else if(event == XmlPullParser.TEXT)
					{
						text.append(parser.getText());
					}
					else if(event == XmlPullParser.END_TAG && item != null)
					{
						if("title".equals(parser.getName()))
							item.title= text.toString().trim();
						else if("description".equals(parser.getName()))
							item.description= text.toString().trim();
						else if("item".equals(parser.getName()))
						{
							// Items without an enclosure url are dropped.
							if(item.url != null)
								items.add(item);
							item= null;
						}
					}
				}
			}
			catch(IOException | XmlPullParserException e)
			{
				e.printStackTrace();
				// Failure is final, so expand adds no further entries.
				moveTo(PlaylistLoader.LoaderState.FAILED);
			}
			finally
			{
				if(connection != null)
					connection.disconnect();
			}
		}

		/** The list, or null when expanding failed or was cancelled. */
		public Playlist build()
		{
			if(state == PlaylistLoader.LoaderState.FAILED || state == PlaylistLoader.LoaderState.CANCELLED)
				return null;
			// e.g. id "music/rock" sets folder "music". An id with no slash, or one that starts
			// with a slash, leaves folder null. id must not be null here.
			int slash= id.indexOf('/');
			if(folder == null && slash > 0)
				folder= id.substring(0, slash);
			return this;
		}

		public void cancel()
		{
			state= PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		/** A cancel or a failure is final. */
		private void moveTo(PlaylistLoader.LoaderState next)
		{
			// A later RUNNING or DONE cannot undo a cancel or a failure.
			if(state != PlaylistLoader.LoaderState.CANCELLED && state != PlaylistLoader.LoaderState.FAILED)
				state= next;
		}
	}

	/**
	 * Saves a Playlist as JSON in app-private storage, or loads one back: the save time, the
	 * playlist's fields and modes, the current index and the items in their current order.
	 */
	public static class PlaylistLoader
	{
		/** The list's own texts (id, title, folder and the metadata the managers copy), saved by name. */
		private static final List<Field> STRING_FIELDS= new ArrayList<Field>();

		static
		{
			// getFields sees only public fields, so every public String field is saved under its
			// Java name. Renaming one makes older saves load it as null.
			for(Field field : Playlist.class.getFields())
				if(field.getType() == String.class && !Modifier.isStatic(field.getModifiers()))
					STRING_FIELDS.add(field);
		}

		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load. */
		public volatile LoaderState state= LoaderState.PENDING;
		/** When the playlist was saved (epoch ms); set by save and by load. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		/**
		 * For save; load uses the no-argument form.
		 */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist= playlist;
		}

		/** Throws FileNotFoundException when there is no such file; a file it can't parse fails. */
		public void load(ContextWrapper context, String fileName) throws IOException
		{
			moveTo(LoaderState.RUNNING);
			try
			{
				InputStream in= context.openFileInput(fileName);
				ByteArrayOutputStream bytes= new ByteArrayOutputStream();
				try
				{
					byte[] buffer= new byte[8192];
					// Reading stops early once cancelled.
					for(int n; (n= in.read(buffer)) != -1 && !isCancelled(); )
						bytes.write(buffer, 0, n);
				}
				finally
				{
					in.close();
				}
				// A cancelled load leaves the earlier playlist and timestamp untouched.
				if(isCancelled())
					return;
				JSONObject json= new JSONObject(bytes.toString("UTF-8"));
				// Set before fromJson, so a later failure can leave timestamp updated while the
				// playlist is unchanged.
				timestamp= json.getLong("timestamp");
				playlist= fromJson(json);
				moveTo(LoaderState.DONE);
			}
			catch(JSONException e)
			{
				// A JSON error is not thrown. The state becomes FAILED, which callers see through
				// hasFailed().
				e.printStackTrace();
				moveTo(LoaderState.FAILED);
			}
			catch(IOException e)
			{
				// I/O errors, such as a missing file, are rethrown after marking FAILED.
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		/** The playlist read by load. */
		public Playlist getPlaylist(ContextWrapper context)
		{
			return playlist;
		}

		public void save(ContextWrapper context, String fileName) throws IOException
		{
			moveTo(LoaderState.RUNNING);
			try
			{
				// Taken before writing, and kept even when the write fails.
				timestamp= System.currentTimeMillis();
				byte[] bytes= toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8);
				// MODE_PRIVATE replaces any earlier file of that name.
				OutputStream out= context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					out.write(bytes);
				}
				finally
				{
					out.close();
				}
				moveTo(LoaderState.DONE);
			}
			catch(JSONException e)
			{
				moveTo(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch(IOException e)
			{
				moveTo(LoaderState.FAILED);
				throw e;
			}
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		private void moveTo(LoaderState next)
		{
			// Only CANCELLED is final here; a FAILED loader can run again.
			if(state != LoaderState.CANCELLED)
				state= next;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException
		{
			JSONObject json= new JSONObject();
			json.put("timestamp", timestamp);
			JSONObject fields= new JSONObject();
			for(Field field : STRING_FIELDS)
				fields.put(field.getName(), orNull((String) get(field, playlist)));
			json.put("fields", fields);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			// Saved as it stands, -1 when no track is current.
			json.put("currentIndex", playlist.currentIndex);
			JSONArray array= new JSONArray();
			for(AudioItem item : playlist.items)
			{
				JSONObject itemJson= new JSONObject();
				// Lower-cased to match the resource form; fromJson upper-cases it again.
				itemJson.put("type", item.source.name().toLowerCase(Locale.US));
				itemJson.put("url", orNull(item.url));
				itemJson.put("title", orNull(item.title));
				itemJson.put("description", orNull(item.description));
				itemJson.put("artist", orNull(item.artist));
				itemJson.put("album", orNull(item.album));
				itemJson.put("year", orNull(item.year));
				array.put(itemJson);
			}
			json.put("items", array);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			JSONArray array= json.getJSONArray("items");
			ArrayList<AudioItem> items= new ArrayList<AudioItem>();
			for(int i= 0; i < array.length(); i++)
			{
				JSONObject itemJson= array.getJSONObject(i);
				AudioItem item= new AudioItem(AudioItem.Source.valueOf(itemJson.getString("type").toUpperCase(Locale.US)),
						string(itemJson, "url"), string(itemJson, "title"), string(itemJson, "description"));
				item.artist= string(itemJson, "artist");
				item.album= string(itemJson, "album");
				item.year= string(itemJson, "year");
				items.add(item);
			}
			// id and title start null and are filled from the saved fields below.
			Playlist playlist= new Playlist(null, null, items);
			JSONObject fields= json.getJSONObject("fields");
			for(Field field : STRING_FIELDS)
				set(field, playlist, string(fields, field.getName()));
			playlist.repeatMode= RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.shuffleMode= ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.currentIndex= json.getInt("currentIndex");
			return playlist;
		}

		private static Object get(Field field, Playlist playlist)
		{
			try
			{
				return field.get(playlist);
			}
			catch(IllegalAccessException e)
			{
				// Not expected: only public fields are listed.
				throw new IllegalStateException(e);
			}
		}

		private static void set(Field field, Playlist playlist, String value)
		{
			try
			{
				field.set(playlist, value);
			}
			catch(IllegalAccessException e)
			{
				throw new IllegalStateException(e);
			}
		}

		private static Object orNull(String value)
		{
			return value != null ? value : JSONObject.NULL;
		}

		private static String string(JSONObject json, String name) throws JSONException
		{
			return json.isNull(name) ? null : json.getString(name);
		}
	}
}
