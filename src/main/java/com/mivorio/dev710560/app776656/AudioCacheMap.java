/*
 * Holds per-url cache records in insertion order and lets callers change them by url. Each setter
 * creates the record on first use, and only state changes reach the listener. Reading an unknown
 * url answers from CacheItem.empty() without adding a record. As a Parcelable it writes the same
 * fields, in the same order, that AudioCacheSaver writes to disk.
 */
package com.mivorio.dev710560.app776656;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache index as a map from url to CacheItem. It travels between AudioCacheService and
 * AudioCacheSaver/AudioCacheLoader as an intent extra; the listener stays behind.
 */
public class AudioCacheMap implements CacheHandle, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Read and filled by AudioCacheSaver and AudioCacheLoader. */
	final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * The listener is not parceled, so a map rebuilt from a Parcel has none until setListener is
	 * called.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create: a new CacheItem is stored under uri, so hasItem(uri) turns true after any
	 * setter.
	 */
	private CacheItem itemFor(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Notifies only on a real change, so setting the same state twice fires the listener once.
	 */
	private void changeState(String uri, CacheItem item, CacheItem.CacheState state) {
		if (item.state != state) {
			item.state = state;
			if (listener != null) {
				listener.onStateChanged(uri, state);
			}
		}
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// Unknown urls get CacheItem.empty() rather than null, so isCached, getState and getPath
		// need no null check.
		return item != null ? item : CacheItem.empty();
	}

	/** The app's own cache folder on external storage, where Context.getExternalCacheDir() is. */
	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev710560.app776656/cache").getAbsolutePath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String uri, int progress) {
		itemFor(uri).progress = progress;
	}

	@Override
	public void setProgress(String uri, int progress, CacheItem.CacheState state) {
		CacheItem item = itemFor(uri);
		item.progress = progress;
		changeState(uri, item, state);
	}

	@Override
	public void setState(String uri, CacheItem.CacheState state) {
		changeState(uri, itemFor(uri), state);
	}

	@Override
	public void setPath(String uri, String path) {
		itemFor(uri).path = path;
	}

	@Override
	public void setCached(String uri, boolean cached) {
		itemFor(uri).cached = cached;
	}

	@Override
	public boolean hasItem(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	@Override
	public CacheItem.CacheState getState(String uri) {
		return getItem(uri).state;
	}

	@Override
	public String getPath(String uri) {
		return getItem(uri).path;
	}

	@Override
	public String getFileName(String uri) {
		// Derives the name from the url alone, with no content disposition or mime type.
		return URLUtil.guessFileName(uri, null, null);
	}

	@Override
	public String buildPath(String uri) {
		// For a url ending in /song.mp3 this gives song.mp3 inside getCacheDirectory().
		return new File(getCacheDirectory(), getFileName(uri)).getAbsolutePath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first, then for each entry its key, state name, cached as 1 or 0, path
		// and progress; createFromParcel must read them in this order.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeString(item.path);
			dest.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				CacheItem item = new CacheItem();
				String uri = in.readString();
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.cached = in.readInt() != 0;
				item.path = in.readString();
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
