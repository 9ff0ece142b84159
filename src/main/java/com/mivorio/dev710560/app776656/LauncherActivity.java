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
	static final Class<?>[] SECTIONS = {Audio294712.class, Website493964.class, Market240272.class};
	static final int[] TITLES = {
		R.string.Audio294712_activity_title, R.string.Website493964_activity_title, R.string.Market240272_title
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Analytics.isSessionActive()) {
			com.flurry.android.a.a(this, new Analytics$1());
		}
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		if (SECTIONS[position] == Market240272.class) {
			new Market240272().runIntent(this);
		} else {
			startActivity(new Intent(this, SECTIONS[position]));
		}
	}
}
