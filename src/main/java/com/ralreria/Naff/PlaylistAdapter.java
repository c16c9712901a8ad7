/*
 * Shows a playlist's tracks in a RecyclerView and reads each row straight from the Playlist, so a
 * new playlist, current index or player state appears once the adapter is notified. Taps and long
 * presses go to the two listeners, with the row's adapter position as the track index.
 */
package com.ralreria.Naff;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description; the current track is
 * marked in bold with an icon of the player's state. A tap selects the track and a long press
 * opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final, because setPlaylist swaps it; while it is null the adapter reports no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the old and new playlists may differ in length and in
        // current track.
        notifyDataSetChanged();
    }

    /** The AudioItem at the position, or null. */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Positions come from getItemCount, so the index is valid and the playlist is non-null
        // here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(TextUtils.isEmpty(item.title) ? context.getString(R.string.track_has_no_title) : item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        boolean current = playlist.isCurrentIndex(position);
        // Both branches set the typeface, because a recycled holder may still be bold from an
        // earlier current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = playlist.playerState;
        // For the current row, Paused shows the pause icon and any other state except Stopped
        // shows the play icon; Stopped rows and rows that are not current hide it.
        if (current && state != null && state != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setContentDescription(state.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Recycled holders keep their old icon, so this branch must hide it; INVISIBLE still
            // keeps the icon's space in the row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while a layout update is
            // pending, and it is passed on as is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu gets the same position-based track index as a tap.
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
