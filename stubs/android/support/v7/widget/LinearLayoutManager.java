package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's LinearLayoutManager: scrolls the ListView behind the
 * RecyclerView stand-in. Only the members the app calls.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		if (recyclerView != null) {
			recyclerView.setSelection(position);
		}
	}

	/** The first row shown in full; NO_POSITION while no row is laid out. */
	public int findFirstCompletelyVisibleItemPosition() {
		if (recyclerView == null || recyclerView.getChildCount() == 0) {
			return RecyclerView.NO_POSITION;
		}
		int first = recyclerView.getFirstVisiblePosition();
		boolean cutOff = recyclerView.getChildAt(0).getTop() < recyclerView.getPaddingTop();
		// Takes the second row as whole without checking its bottom edge, unlike the library,
		// which checks each row.
		return cutOff && recyclerView.getChildCount() > 1 ? first + 1 : first;
	}
}
