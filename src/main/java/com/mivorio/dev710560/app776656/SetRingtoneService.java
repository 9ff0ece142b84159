package com.mivorio.dev710560.app776656;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a bundled track (extra AUDIO_ITEM, under the asset folder AUDIO_FOLDER) as the ringtone,
 * notification or alarm sound (extra RINGTONE_TYPE, a RingtoneManager type): the track is entered
 * in the MediaStore under the public folder of that sound type, copied into that file and made the
 * default. Answers RINGTONE_SET or ERROR; live streams and remote files are refused.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	private void broadcast(String action) {
		Intent intent = new Intent("com.mivorio.dev710560.app776656.SetRingtoneService." + action);
		// Every category an intent carries must be listed in a receiver's filter, so receivers
		// must list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev710560.app776656.SetRingtoneService.AUDIO_FOLDER");
		// Without the extra the type is a ringtone; any type but notification or alarm uses the
		// Ringtones folder.
		int type = intent.getIntExtra("com.mivorio.dev710560.app776656.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Only bundled assets can be copied; anything else is refused before a MediaStore entry
		// exists.
		if (item == null || !item.isAsset()) {
			broadcast("ERROR");
			return;
		}

		String directory = Environment.DIRECTORY_RINGTONES;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
		}
		// The last segment of the item's url, e.g. "track02.ogg".
		String fileName = new File(item.url).getName();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// From Q the folder is given as RELATIVE_PATH; earlier versions take an absolute DATA
		// path, whose folder must exist first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, fileName).getAbsolutePath());
		}
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
		if (uri == null) {
			broadcast("ERROR");
			return;
		}

		// the track is copied into the file the new entry stands for
		String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url;
		try (InputStream in = getAssets().open(assetPath); OutputStream out = resolver.openOutputStream(uri)) {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A failed copy removes the entry, so no empty sound stays listed.
			resolver.delete(uri, null, null);
			broadcast("ERROR");
			return;
		}
		// Made the default only after the whole track is copied.
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		broadcast("RINGTONE_SET");
	}
}
