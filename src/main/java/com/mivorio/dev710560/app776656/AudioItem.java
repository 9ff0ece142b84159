package com.mivorio.dev710560.app776656;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a Playlist. The url is the asset file name (relative to Playlist.folder), the URL of
 * a remote file, or the URL of a live stream; it is also the track's cache key.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Where a track comes from. Written in the track-type arrays and the playlist file in lower
	 * case ("asset", "remote", "live").
	 */
	public enum Source
	{
		ASSET, REMOTE, LIVE;

		public boolean isLive()
		{
			return this == LIVE;
		}
	}

	public String title;
	public String url;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	/**
	 * Its url is null, so isSameTrack matches it to nothing, not even itself.
	 */
	private static final AudioItem EMPTY= new AudioItem(Source.ASSET, null, "", "");

	public AudioItem(Source source, String url, String title, String description)
	{
		this.source= source;
		this.url= url;
		this.title= title;
		this.description= description;
	}

	/** The one item that matches no track; compared by identity. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** A bundled asset under the playlist's folder. */
	public boolean isAsset()
	{
		return source == Source.ASSET;
	}

	/** A remote file, which may go into the download cache. */
	public boolean isDownloadable()
	{
		return source == Source.REMOTE;
	}

	/** Remote files and streams have a URL worth showing in share and description text. */
	public boolean hasShareableUri()
	{
		// Assets never qualify, even when they have a url.
		return source != Source.ASSET && url != null;
	}

	/** Null-safe: two items are the same track when both have the same non-null url. */
	public static boolean isSameTrack(AudioItem a, AudioItem b)
	{
		// Two items whose urls are both null are not the same track.
		return a != null && b != null && a.url != null && a.url.equals(b.url);
	}

	public boolean isSameAs(AudioItem other)
	{
		return isSameTrack(this, other);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// source must not be null; its name is read back with valueOf.
		dest.writeString(source.name());
		dest.writeString(url);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR= new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are evaluated left to right, so the reads follow the written order:
			// source, url, title, description.
			AudioItem item= new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
			item.artist= in.readString();
			item.album= in.readString();
			item.year= in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
