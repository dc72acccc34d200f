/*
 * Binds a Playlist to RecyclerView rows, one row per entry. It reports row taps and context-menu
 * requests, by adapter position, to the two listeners given at construction. Each row can show a
 * title, a description and a play marker, and any of these may be absent from the row layout.
 * Titles fall back to a numbered label or a single-track default. The marker appears only on the
 * current entry, with an icon chosen from playlist.playerState. setPlaylist swaps the data and
 * redraws every row.
 */
package com.mivorio.dev698216.app739285;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three child views once. A view missing from the layout leaves its field null,
     * and binding then skips it.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarker = null;

        public TrackViewHolder(View rowView) {
            super(rowView);
            rowView.setOnClickListener(this);
            rowView.setOnCreateContextMenuListener(this);
            titleView = (TextView) rowView.findViewById(R.id.title);
            descriptionView = (TextView) rowView.findViewById(R.id.description);
            playMarker = (ImageView) rowView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) while the data is changing, and that
            // value is passed on unchanged.
            final int position = getAdapterPosition();
            clickListener.onItemClick(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            final int position = getAdapterPosition();
            contextMenuListener.onContextMenu(contextMenu, position);
        }
    }

    private Playlist playlist;
    private LayoutInflater  inflater;
    private final int itemLayoutRes;
    /**
     * A format pattern with one integer placeholder, filled with the 1-based row number.
     */
    private String trackLabel;
    private OnItemClickListener clickListener;
    private OnContextMenuListener contextMenuListener;
    private boolean htmlDescriptions;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener itemContextMenuListener,
                           Playlist data, int rowLayoutId) {
        inflater = LayoutInflater.from(context);
        playlist = data;
        itemLayoutRes = rowLayoutId;
        trackLabel = context.getResources().getString(R.string.track_n);
        clickListener = itemClickListener;
        contextMenuListener = itemContextMenuListener;
    }

    public Object getItem(int position) {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    public void setPlaylist(Playlist data) {
        playlist = data;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayoutRes, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only creates TrackViewHolder, so the cast holds.
        TrackViewHolder tHolder = (TrackViewHolder) holder;

        if (playlist != null && tHolder != null) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                if (tHolder.titleView != null) {
                    // An empty or null title falls back to a numbered label. With the built-in
                    // pattern "Track %d", position 2 shows "Track 3".
                    if (item.title != null && item.title.length() > 0) {
                        tHolder.titleView.setText(item.title);
                    } else if (getItemCount() > 1) {
                        String labelToUse = (trackLabel != null ? trackLabel : "Track %d");
                        tHolder.titleView.setText(String.format(labelToUse, (position + 1)));
                    } else {
                        tHolder.titleView.setText(R.string.single_track_default_title);
                    }
                }
                if (tHolder.descriptionView != null) {
                    // Every branch sets both the text and the visibility, because a recycled row
                    // still holds the previous item's values.
                    if (htmlDescriptions) {
                        if (item.description != null && item.description.length() > 0) {
                            // Html.fromHtml followed by toString drops markup and styling, leaving
                            // plain text.
                            tHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            tHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            tHolder.descriptionView.setText("");
                            // GONE removes the empty description from the layout, so it takes no
                            // space.
                            tHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            tHolder.descriptionView.setText(item.description);
                            tHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            tHolder.descriptionView.setText("");
                            tHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                if (tHolder.playMarker != null) {
                    if (playlist.isCurrentIndex(position)) {
                        // Stopped shows a stop icon, Paused shows a pause icon, and any other
                        // state shows a play icon.
                        if (playlist.playerState == AudioService.PlaybackState.Stopped) {
                            tHolder.playMarker.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                            tHolder.playMarker.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            tHolder.playMarker.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        tHolder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE keeps the marker's space, unlike GONE.
                        tHolder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                if (tHolder.titleView != null) {
                    // A null entry shows an error text with its position in place of the title.
                    tHolder.titleView.setText("Error: item " + position + " is null");
                }
                if (tHolder.descriptionView != null) {
                    tHolder.descriptionView.setText("");
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so binding is never asked for.
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position itself, so it follows the row's place, not the item in it.
        return position;
    }
}
