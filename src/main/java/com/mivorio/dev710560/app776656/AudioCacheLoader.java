/*
 * Runs on the IntentService worker thread, one request at a time. It reads an entry count and then
 * that many records of url, state name, cached flag, path and progress. The result is broadcast
 * under the loader's own action prefix, with the file name echoed back.
 */
package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache index that AudioCacheSaver wrote to the app-private file named by extra FILENAME
 * and answers LOADED with it (extra AUDIO_CACHE), or ERROR. A file not written yet loads as an
 * empty index.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	private Intent broadcastIntent(String action, String fileName) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.AudioCacheLoader.broadcast." + action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev710560.app776656.extra.FILENAME", fileName);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivorio.dev710560.app776656.extra.FILENAME");
		// A missing or empty name is rejected before storage is touched, and the ERROR broadcast
		// carries that null or empty name.
		if (fileName == null || fileName.length() == 0) {
			sendBroadcast(broadcastIntent("ERROR", fileName));
			return;
		}

		AudioCacheMap cache = new AudioCacheMap();
		if (getFileStreamPath(fileName).exists()) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
				int count = in.readInt();
				for (int i = 0; i < count; i++) {
					CacheItem item = new CacheItem();
					String uri = in.readUTF();
					// The state is stored by its enum name, so the text must match a CacheState
					// constant.
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
					item.cached = in.readBoolean();
					item.path = in.readUTF();
					item.progress = in.readInt();
					cache.items.put(uri, item);
				}
			} catch (IOException e) {
				e.printStackTrace();
				sendBroadcast(broadcastIntent("ERROR", fileName));
				return;
			}
		}
		sendBroadcast(broadcastIntent("LOADED", fileName).putExtra("com.mivorio.dev710560.app776656.extra.AUDIO_CACHE", cache));
	}
}
