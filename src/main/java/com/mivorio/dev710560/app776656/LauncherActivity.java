/*
 * Shows one row per entry of TITLES and, when a row is tapped, opens the entry at the same
 * position of SECTIONS. Row position is the only link between the two arrays, so they must keep
 * the same length and order. Creating the screen also starts an analytics session when none is
 * running yet.
 */
package com.mivorio.dev710560.app776656;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists its sections and opens the one tapped.
 */
public class LauncherActivity extends ListActivity {
	/**
	 * Row i shows TITLES[i] and opens SECTIONS[i]; adding, removing or reordering a section means
	 * changing both arrays in the same way, or rows open the wrong screen.
	 */
	static final Class<?>[] SECTIONS = {
		Audio294712.class, Audio294713.class, Audio294715.class, Audio294716.class, Audio294717.class, Audio294720.class, Audio294721.class, Audio294722.class, Audio294723.class, Audio294724.class, Audio294725.class, Audio294728.class, Audio294729.class, Audio295045.class, Audio295046.class, Audio295047.class, Audio295048.class, Audio295049.class, Audio295050.class, Audio295051.class, Audio295052.class, Audio295053.class, Audio295054.class, Audio295055.class, Audio295056.class, Audio295057.class, Audio295058.class, Audio295059.class, Audio295060.class, Audio295061.class, Audio295062.class, Audio295063.class, Audio295064.class, Audio295065.class,
		Website493964.class, Market240272.class
	};
	static final int[] TITLES = {
		R.string.Audio294712_activity_title,
		R.string.Audio294713_activity_title,
		R.string.Audio294715_activity_title,
		R.string.Audio294716_activity_title,
		R.string.Audio294717_activity_title,
		R.string.Audio294720_activity_title,
		R.string.Audio294721_activity_title,
		R.string.Audio294722_activity_title,
		R.string.Audio294723_activity_title,
		R.string.Audio294724_activity_title,
		R.string.Audio294725_activity_title,
		R.string.Audio294728_activity_title,
		R.string.Audio294729_activity_title,
		R.string.Audio295045_activity_title,
		R.string.Audio295046_activity_title,
		R.string.Audio295047_activity_title,
		R.string.Audio295048_activity_title,
		R.string.Audio295049_activity_title,
		R.string.Audio295050_activity_title,
		R.string.Audio295051_activity_title,
		R.string.Audio295052_activity_title,
		R.string.Audio295053_activity_title,
		R.string.Audio295054_activity_title,
		R.string.Audio295055_activity_title,
		R.string.Audio295056_activity_title,
		R.string.Audio295057_activity_title,
		R.string.Audio295058_activity_title,
		R.string.Audio295059_activity_title,
		R.string.Audio295060_activity_title,
		R.string.Audio295061_activity_title,
		R.string.Audio295062_activity_title,
		R.string.Audio295063_activity_title,
		R.string.Audio295064_activity_title,
		R.string.Audio295065_activity_title,
		R.string.Website493964_activity_title, R.string.Market240272_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Init runs only when Analytics reports no active session, so coming back to this screen
		// does not start a second one.
		if (!Analytics.isSessionActive()) {
			com.flurry.android.FlurryAgent.init(this, new AnalyticsSessionListener());
		}
		// The resource ids are turned into strings here because the adapter shows plain text in
		// the built-in one-line row layout.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		// The store entry is matched by class identity and is not started as an activity; a fresh
		// Market240272 runs its intent from this activity instead.
		if (SECTIONS[position] == Market240272.class) {
			new Market240272().runIntent(this);
		} else {
			// Every other entry is opened as an explicit activity of this app.
			startActivity(new Intent(this, SECTIONS[position]));
		}
	}
}
