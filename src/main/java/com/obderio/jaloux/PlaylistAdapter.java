/*
 * Binds each entry of a Playlist to a row of a RecyclerView and sends taps and long presses on
 * rows back to the two listeners given at construction. The adapter reads the playlist's items,
 * its current index and its playerState only while binding. After any of these change, the caller
 * must notify the adapter; setPlaylist does so for a whole new playlist. Positions handed to the
 * listeners come from getAdapterPosition at the moment of the event, not from the bind.
 */
package com.obderio.jaloux;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * a row a track of the playlist: its title, the current track marked, and a sign for playing or
 * paused. A tap selects the track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemSelectedListener {
        void onPlaylistItemSelected(int position);
    }

    public interface OnItemContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemSelectedListener selectedListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-visible and replaceable; when it is null the list simply has no rows, because
     * getItemCount returns 0.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener selectedListener,
                           OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in length and in its current
        // track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so playlist is not null here.
        AudioItem item = playlist.getItem(position);
        // An empty or null title falls back to the uri; e.g. an item with title "" and uri "a.mp3"
        // shows "a.mp3".
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row gets a sign, and only for Playing or Paused; in any other state the
        // current row is still bold and highlighted but has no sign.
        if (current && playlist.playerState == AudioService.State.Playing) {
            title = "\u25B6 " + title;
        } else if (current && playlist.playerState == AudioService.State.Paused) {
            title = "\u2016 " + title;
        }
        holder.title.setText(title);
        // Typeface and background are set on every bind, not only for the current row, because a
        // recycled holder may last have shown the current row.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Colour 0 is fully transparent, which removes that earlier highlight.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;

        /**
         * The holder is its own click and context-menu listener, so both are attached once per
         * view rather than on every bind.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is changing,
            // and it is passed on as it is.
            selectedListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onItemContextMenu(menu, getAdapterPosition());
        }
    }
}
