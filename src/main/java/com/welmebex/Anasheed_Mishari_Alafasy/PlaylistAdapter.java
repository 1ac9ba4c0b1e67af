/*
 * Adapts a Playlist and an optional AdapterDataSource to RecyclerView rows. The item count and
 * each row's item are read from the playlist that is held at that moment. onCreateViewHolder
 * inflates rowLayout and sends taps and context-menu requests to the two listeners, passing the
 * holder's current position. onBindViewHolder fills each row's text views and marks the current
 * track. setPlaylist and setDataSource swap their source and refresh every row.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.Date;

/**
 * The rows of a podcast screen: one per AudioItem of its playlist, with the item's title, date,
 * description and duration, and its play state (the current track) or its cache state. A tap
 * opens the episode; a long press builds the row's context menu through the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the adapter position at tap time, not the position the row was bound with.
     */
    public interface EpisodeClickListener {
        void onEpisodeClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Any of these views may be absent from rowLayout, so findViewById can return null; setText
     * skips null views.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView description;
        final TextView status;
        final TextView duration;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            date = (TextView) row.findViewById(R.id.date_text);
            description = (TextView) row.findViewById(R.id.description_text);
            status = (TextView) row.findViewById(R.id.status_text);
            duration = (TextView) row.findViewById(R.id.time_total);
        }
    }

    private final Context context;
    private final EpisodeClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private final int rowLayout;
    private Playlist playlist;
    private AdapterDataSource dataSource;

    public PlaylistAdapter(Context context, EpisodeClickListener clickListener, ContextMenuCreator menuCreator,
                           Playlist playlist, AdapterDataSource dataSource, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.dataSource = dataSource;
        this.rowLayout = rowLayout;
    }

    /**
     * A null playlist makes getItemCount return 0, so the list shows no rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** Null detaches the cache: rows then show no cache state. */
    public void setDataSource(AdapterDataSource dataSource) {
        this.dataSource = dataSource;
        notifyDataSetChanged();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the row the parent's layout params
        // while leaving RecyclerView to attach it.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // getAdapterPosition follows later inserts and moves; RecyclerView returns
                // NO_POSITION (-1) while an update is still pending.
                clickListener.onEpisodeClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuCreator.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding runs only for positions below getItemCount, so playlist is non-null here and
        // getItem returns an item.
        boolean current = playlist.isCurrentIndex(position);
        setText(holder.title, item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        Date date = DateParser.parse(item.date);
        // When the date cannot be parsed, the raw date string is shown in its place.
        setText(holder.date, date != null ? DateUtils.getRelativeTimeSpanString(date.getTime()).toString() : item.date);
        setText(holder.description, item.description);
        // A duration of zero or less passes null, which hides the duration view.
        setText(holder.duration, item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : null);
        String status = null;
        // The playback state is shown only for the current row while it is not Stopped. A current
        // but stopped row falls through to the cache state, the same as any other row.
        if (current && playlist.playbackState != AudioService.PlaybackState.Stopped) {
            status = playlist.playbackState.name();
        } else if (dataSource != null) {
            int progress = dataSource.getProgress(item.uri);
            // A positive progress wins over the status label. For example, a progress of 90000 is
            // shown as formatMillis(90000), and a progress of 0 shows the cache status label.
            status = progress > 0 ? TimeFormatter.formatMillis(progress) : dataSource.getStatus(item.uri).getLabel(context);
        }
        setText(holder.status, status);
    }

    /**
     * Null or empty text hides the view with GONE, so it takes no space in the row.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
