/*
 * Opens the Audio294721 screen from the launcher and makes Robolectric's metadata shadow report an
 * empty title for the first row's asset, then opens that row's track-info dialog and compares its
 * title text with the row's title.
 */
package com.mivorio.dev710560.app776656;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio294721's info dialog falls back to the row's title for a file whose title tag is empty.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTitleTest extends ScreenTestBase {

	public TrackInfoTitleTest() {
		super("Audio294721");
	}

	@Test
	public void aFileWithNoTitleTagShowsTheRowsTitle() throws Exception {
		openFromLauncher();
		// The empty title is keyed by the asset's descriptor, start offset and length, the same
		// three values ScreenTestBase.tag passes to setDataSource.
		try (AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + playlistFile(0))) {
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "");
		}
		trackInfo(0);
		Dialog dialog = waitForDialog(R.id.scrollview);
		assertEquals(rowTitle(0), dialogText(dialog, R.id.title_text));
	}
}
