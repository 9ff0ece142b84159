/*
 * Each request replaces the whole file, since openFileOutput in MODE_PRIVATE truncates it. The
 * saver answers with a broadcast under its own action prefix that echoes the file name.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the cache index (extra AUDIO_CACHE) to the app-private file named by extra FILENAME, in
 * the format AudioCacheLoader reads, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	private void broadcast(String action, String fileName) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCacheSaver.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.mivorio.dev710560.app776656.extra.AUDIO_CACHE");
		// A missing name or index is an ERROR before any file is opened, so an existing file stays
		// as it was.
		if (fileName == null || fileName.length() == 0 || cache == null) {
			broadcast("ERROR", fileName);
			return;
		}

		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
			// The entry count goes first so the reader knows how many records follow; records are
			// written in the map's insertion order.
			out.writeInt(cache.items.size());
			for (Map.Entry<String, CacheItem> entry : cache.items.entrySet()) {
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.path);
				out.writeInt(item.progress);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcast("ERROR", fileName);
			return;
		}
		broadcast("SAVED", fileName);
	}
}
