package com.mivorio.dev710560.app776656;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part for media: tells Robolectric's MediaPlayer and MediaMetadataRetriever what a
 * device would read from the app's Ogg Vorbis assets and from the files a server serves (duration and
 * tags), and answers every other source with a few seconds of sound.
 */
final class HostMedia {
	static final int OTHER_SOURCE_MS = 5000;

	static void install(Context context, String... folders) throws Exception {
		Map<Long, String> assetsByOffset = new HashMap<>();
		DataSource.setFileDescriptorTransform((fd, offset) -> assetsByOffset.getOrDefault(offset, fd + "@" + offset));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(OTHER_SOURCE_MS, 0));
		for (String folder : folders) {
			for (String name : context.getAssets().list(folder)) {
				String path = folder + "/" + name;
				AssetFileDescriptor afd = context.getAssets().openFd(path);
				assetsByOffset.put(afd.getStartOffset(), "asset:" + path);
				DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				describe(source, read(afd.createInputStream()));
			}
		}
	}

	/**
	 * What a device reads from the Ogg Vorbis files a server serves from folder: each file under
	 * its address, base + "/" + its path in the folder.
	 */
	static void serve(String base, File folder) throws Exception {
		for (File file : folder.listFiles()) {
			if (file.isDirectory()) {
				serve(base + "/" + file.getName(), file);
			} else if (file.getName().endsWith(".ogg")) {
				describe(DataSource.toDataSource(base + "/" + file.getName()), read(new FileInputStream(file)));
			}
		}
	}

	private static void describe(DataSource source, ByteBuffer ogg) {
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(durationMs(ogg), 0));
		Map<String, String> tags = tags(ogg);
		add(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("TITLE"));
		add(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("ARTIST"));
		add(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("ALBUM"));
		add(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("DATE"));
	}

	private static void add(DataSource source, int key, String value) {
		if (value != null) {
			ShadowMediaMetadataRetriever.addMetadata(source, key, value);
		}
	}

	private static ByteBuffer read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		in.close();
		return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int find(ByteBuffer data, String marker, int from) {
		byte[] m = marker.getBytes(StandardCharsets.ISO_8859_1);
		outer:
		for (int i = from; i <= data.limit() - m.length; i++) {
			for (int j = 0; j < m.length; j++) {
				if (data.get(i + j) != m[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** The last page's granule position over the sample rate of the identification header. */
	private static int durationMs(ByteBuffer ogg) {
		int rate = ogg.getInt(find(ogg, "\u0001vorbis", 0) + 12);
		long granule = 0;
		for (int page = find(ogg, "OggS", 0); page >= 0; page = find(ogg, "OggS", page + 4)) {
			granule = ogg.getLong(page + 6);
		}
		return (int) (granule * 1000 / rate);
	}

	/** The user comments of the comment header, keyed upper-case. */
	private static Map<String, String> tags(ByteBuffer ogg) {
		Map<String, String> tags = new HashMap<>();
		int at = find(ogg, "\u0003vorbis", 0) + 7;
		at += 4 + ogg.getInt(at);
		int count = ogg.getInt(at);
		at += 4;
		for (int i = 0; i < count; i++) {
			int length = ogg.getInt(at);
			String comment = new String(ogg.array(), at + 4, length, StandardCharsets.UTF_8);
			at += 4 + length;
			int eq = comment.indexOf('=');
			tags.put(comment.substring(0, eq).toUpperCase(), comment.substring(eq + 1));
		}
		return tags;
	}
}
