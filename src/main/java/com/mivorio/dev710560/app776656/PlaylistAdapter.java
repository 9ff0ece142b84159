/*
 * Shows a Playlist in a RecyclerView, one row per track, inflated from a layout the caller picks.
 * The adapter keeps a reference to the playlist, and setPlaylist swaps it and rebinds every row.
 * Each holder stores the position it was last bound to, and its click and context-menu lambdas
 * read that position when the event fires. On a long press, the screen's listener adds its own
 * menu items first, and then addTrackActions appends the track actions, each using the row's
 * position as its item id.
 */
package com.mivorio.dev710560.app776656;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: the track's title, and below it the play state of the current track or
 * else the track's description. A tap and a long press go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView titleView;
		final TextView detailView;
		/**
		 * Set on every bind, so a recycled holder reports the row it shows now and not the row it
		 * was created for.
		 */
		int position;

		RowHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.row_title);
			detailView = itemView.findViewById(R.id.row_detail);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener,
			TrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	/**
	 * Every row is rebound after the swap. A null playlist gives an empty list, because
	 * getItemCount then returns 0.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public AudioItem getItem(int position) {
		// Gives null when no playlist is set. addTrackActions depends on this to add nothing.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.position));
		// The screen's items are added before the track actions, so both end up in the same menu
		// for the same position.
		holder.itemView.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
			menuListener.onCreateTrackContextMenu(menu, holder.position);
			addTrackActions(menu, holder.position);
		});
		return holder;
	}

	/**
	 * The track actions the screens handle by group: play (14, 15 for the paused current track),
	 * pause (16), stop (17) and reset (18) by the play state, and for a downloadable track the
	 * cache's download and play (11), download (12), cancel (13) and delete (19).
	 */
	private void addTrackActions(ContextMenu menu, int position) {
		AudioItem item = getItem(position);
		if (item == null) {
			return;
		}
		// Only the current track takes the player's state, and every other row counts as Stopped.
		// For example, a non-current row offers play (14) but no stop or reset, while the paused
		// current track offers play (15), stop and reset.
		AudioService.PlaybackState state = playlist.isCurrentIndex(position)
				? playlist.playerState : AudioService.PlaybackState.Stopped;
		if (state == AudioService.PlaybackState.Playing) {
			// The item id is the row position, so the screen's menu handler can tell which track
			// was pressed.
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		} else {
			menu.add(state == AudioService.PlaybackState.Paused ? 15 : 14, position, 0, R.string.audio_context_menu_play);
		}
		if (state != AudioService.PlaybackState.Stopped) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_reset);
		}
		// Live sources get no cache actions, even when the item reports itself as downloadable.
		if (item.isDownloadable() && !item.source.isLive()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// Stored before the texts are set, so the listeners read the new position from here on.
		holder.position = position;
		holder.titleView.setText(item.title);
		String detail = item.description;
		// The detail of the current track, when it is not stopped, is the state's enum name (for
		// example "Paused") instead of its description.
		if (playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped) {
			detail = playlist.playerState.name();
		}
		holder.detailView.setText(detail);
		// A null or empty detail hides the second line, so a title-only row takes no extra height.
		holder.detailView.setVisibility(detail == null || detail.isEmpty() ? View.GONE : View.VISIBLE);
	}
}
