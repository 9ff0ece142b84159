package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView):
 * a ListView that shows the rows of a RecyclerView-style Adapter. Only the members the app calls.
 */
public class RecyclerView extends ListView {
	public static final int NO_POSITION = -1;

	private Adapter adapter;

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** A hint for the real list; a ListView has no use for it. */
	public void setHasFixedSize(boolean hasFixedSize) {
	}

	public void setLayoutManager(LayoutManager layoutManager) {
		layoutManager.recyclerView = this;
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		super.setAdapter(adapter);
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	public abstract static class LayoutManager {
		RecyclerView recyclerView;
	}

	public abstract static class ViewHolder {
		public final View itemView;

		public ViewHolder(View itemView) {
			this.itemView = itemView;
		}
	}

	/** Rows are made by onCreateViewHolder once and bound again for each position they show. */
	public abstract static class Adapter<VH extends ViewHolder> extends BaseAdapter {
		public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

		public abstract void onBindViewHolder(VH holder, int position);

		public abstract int getItemCount();

		@Override
		public final int getCount() {
			return getItemCount();
		}

		/**
		 * Gives the position, where the library's Adapter gives NO_ID unless overridden.
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final View getView(int position, View convertView, ViewGroup parent) {
			// The view type is always 0 here; the library asks getItemViewType.
			VH holder = convertView != null ? (VH) convertView.getTag() : onCreateViewHolder(parent, 0);
			holder.itemView.setTag(holder);
			onBindViewHolder(holder, position);
			return holder.itemView;
		}
	}
}
