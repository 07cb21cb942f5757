/*
 * Rows are read straight from the Playlist when they bind, so the adapter holds no copy of its
 * own; each ViewHolder passes its row's tap and context-menu request, with the row's current
 * adapter position, to the two callbacks given to the constructor.
 */
package com.solleLio;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a playlist. The current row carries a play or pause mark taken from the playlist's
 * player state. A tap plays the track and a long press opens the screen's context menu for it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	public interface TrackClickListener
	{
		void onTrackClicked(int position);
	}

	public interface ContextMenuCreator
	{
		void createContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackClickListener trackClickListener;
	private final ContextMenuCreator contextMenuCreator;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
						   ContextMenuCreator contextMenuCreator, Playlist playlist,
						   @LayoutRes int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.trackClickListener = trackClickListener;
		this.contextMenuCreator = contextMenuCreator;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Without this refresh, RecyclerView would keep the old item count and the rows of the
		// previous list.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist gives no rows, so onBindViewHolder is not reached while playlist is
		// null.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = playlist.getItem(position);
		if(holder.title != null)
		{
			// A null or empty title falls back to the uri: title "" with uri "a.mp3" shows
			// "a.mp3".
			holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		}
		if(holder.description != null)
		{
			boolean hasDescription = item.description != null && item.description.length() > 0;
			holder.description.setText(item.description);
			// GONE frees the description's space when it has no text.
			holder.description.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
		}
		if(holder.indicator != null)
		{
			// The state is read only when the row binds, so a change to playerState shows once the
			// rows are rebound.
			AudioService.PlayerState state = playlist.playerState;
			if(playlist.isCurrentIndex(position) && state != AudioService.PlayerState.Stopped)
			{
				// Paused shows the pause icon; any other state except Stopped shows the play icon.
				holder.indicator.setImageResource(state == AudioService.PlayerState.Paused ?
						android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
				holder.indicator.setVisibility(View.VISIBLE);
			}
			else
			{
				// INVISIBLE, unlike GONE, keeps the indicator's space in the row layout.
				holder.indicator.setVisibility(View.INVISIBLE);
			}
		}
	}

	public class ViewHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView indicator;

		ViewHolder(View row)
		{
			super(row);
			// A view missing from rowLayout comes back null, and onBindViewHolder then skips it.
			title = row.findViewById(R.id.audio_row_title);
			description = row.findViewById(R.id.audio_row_description);
			indicator = row.findViewById(R.id.audio_row_indicator);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			trackClickListener.onTrackClicked(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuCreator.createContextMenu(menu, getAdapterPosition());
		}
	}
}
