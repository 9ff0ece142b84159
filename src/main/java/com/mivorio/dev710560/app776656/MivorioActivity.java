package com.mivorio.dev710560.app776656;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: installs the toolbar as the action bar, leads Up to the parent
 * screen and records a page view for analytics.
 */
public abstract class MivorioActivity extends Activity {

	/**
	 * Tells whether an activity can go Up: one of the parent class names it gives must be an
	 * activity of this app.
	 */
	public static class ParentChecker {
		/**
		 * activity must be a MivorioActivity; style is not read.
		 */
		public boolean isReachable(Activity activity, String style) {
			return findParent((MivorioActivity) activity) != null;
		}
	}

	/**
	 * The first listed parent this app declares wins, so the order of the names sets priority.
	 * Null when none resolves.
	 */
	private static Intent findParent(MivorioActivity activity) {
		for (String className : activity.getParentClassNamesArray()) {
			Intent intent = new Intent().setClassName(activity, className);
			if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
				return intent;
			}
		}
		return null;
	}

	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** The first colour is the toolbar swatch, -1 for none; the second the one for its controls. */
	protected void onToolbarSwatchReady(int titleColor, int subTitleColor) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content view must be in place before findViewById can find the toolbar.
		setContentView();
		if (isToolbarEnabled()) {
			setActionBar((Toolbar) findViewById(R.id.toolbar));
			// The Up arrow shows only when the subclass says a parent is reachable.
			getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// No artwork gives the toolbar a swatch, so the screens keep their theme colours.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Recorded on every start, including returns from another screen.
		Analytics.trackPageView(getActivityTypeForAnalytics());
	}

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
		ActionBar actionBar = getActionBar();
		// Null when the toolbar is disabled and the theme gives no action bar.
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		}
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final Object onRetainNonConfigurationInstance() {
		// Final, so retained state goes through onRetainCustomNonConfigurationInstance, whose
		// default keeps nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP brings back an existing parent instance and closes the screens above it;
			// finish ends this one too.
			startActivity(findParent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
