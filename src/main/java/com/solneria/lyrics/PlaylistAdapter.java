/*
 * Binds a Playlist to RecyclerView rows and passes each row's tap and long press, with the row's
 * adapter position, to the two listener interfaces. The playlist and the cache API can be swapped
 * after construction, and each setter calls notifyDataSetChanged so every visible row is bound
 * again. With a null playlist the list is empty. With a null cache API every row shows the NONE
 * state's text.
 */
package com.solneria.lyrics;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * Shows a playlist's episodes, one row each: title, date and the cache's state of the episode.
 * The current track's row is activated. A tap opens the episode; a long press builds its menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Opens the episode at a list position. */
    public interface OnAdapterItemClickListener {
        void openEpisode(int position);
    }

    /** Fills the context menu of the episode at a list position. */
    public interface OnAdapterDataListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Used both to inflate rows and to format the dates and state texts.
     */
    private final Context context;
    private final OnAdapterItemClickListener clickListener;
    private final OnAdapterDataListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain title_text, date_text and
     * status_text, which RowHolder casts to TextView.
     */
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    public PlaylistAdapter(Context context, OnAdapterItemClickListener clickListener, OnAdapterDataListener menuListener,
                           Playlist playlist, AudioCacheApi cacheApi, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheApi = cacheApi;
        this.rowLayout = rowLayout;
    }

    /**
     * Passing null empties the list, since getItemCount then returns 0.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setCacheApi(AudioCacheApi cacheApi) {
        this.cacheApi = cacheApi;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise the position is passed to the playlist unchanged.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so that the layout's params are resolved against it.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder row, int position) {
        AudioItem item = getItem(position);
        // A null item returns at once, so the row keeps the texts and activation from its last
        // bind.
        if (item == null)
            return;
        row.title.setText(item.title);
        // A parsed date is shown in the device locale's short form with an abbreviated month; a
        // null from DateParser shows the stored string as it is.
        Date date = DateParser.parse(item.date);
        row.date.setText(date != null
                ? DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH)
                : item.date);
        CacheItem.State state = cacheApi != null ? cacheApi.getState(item.uri) : CacheItem.State.NONE;
        // STOPPED shows an empty status, so only the other states have visible text.
        row.status.setText(state == CacheItem.State.STOPPED ? "" : state.getDisplayText(context));
        // Reached only with a playlist, because a null playlist gives a null item above;
        // activation marks the current track's row.
        row.itemView.setActivated(playlist.isCurrent(position));
    }

    /**
     * A non-static inner class, so its handlers reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView date;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title_text);
            date = (TextView) view.findViewById(R.id.date_text);
            status = (TextView) view.findViewById(R.id.status_text);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at tap time, which can differ from the
            // position it was bound with once the data has changed.
            clickListener.openEpisode(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.populateContextMenu(menu, getAdapterPosition());
        }
    }
}
