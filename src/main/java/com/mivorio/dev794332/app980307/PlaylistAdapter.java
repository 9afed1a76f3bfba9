/*
 * Binds a Playlist to a RecyclerView: each row shows a track's title and description, and the row
 * at the playlist's current index gets a background chosen from playerState. TrackViewHolder
 * passes clicks and long presses to the screen's listeners by adapter position. The context menu
 * joins the screen's entries with entries built from the track's record in the audio cache map and
 * from the playlist's state. setPlaylist must be called whenever the playlist instance changes,
 * and it redraws every row.
 */
package com.mivorio.dev794332.app980307;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current row coloured by the player state. A
 * row's long press opens the screen's track menu, followed by the entries for the track's
 * download and playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * The cache file every screen makes current.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; counts and lookups then report no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since any position may now hold a different track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        int background = Color.TRANSPARENT;
        // Rows that are not current are reset to transparent, because recycled views keep their
        // old background.
        if (playlist.isCurrentIndex(position)) {
            switch (playlist.playerState) {
                case Playing:
                    background = ContextCompat.getColor(context, R.color.row_playing);
                    break;
                case Paused:
                    background = ContextCompat.getColor(context, R.color.row_paused);
                    break;
                // Stopped and any other state, Preparing included, use the stopped colour.
                default:
                    background = ContextCompat.getColor(context, R.color.row_stopped);
                    break;
            }
        }
        holder.itemView.setBackgroundColor(background);
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // A missing cache map yields CacheItem.empty(), so the menu code needs no null check.
        return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * Groups as the screens handle them, item id = position: 11 download and play, 12 download,
     * 13 cancel download, 14 play another track, 15 play the current one, 16 pause, 17 stop,
     * 18 restart from the beginning, 19 delete the download.
     */
    private void addTrackStateItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        CacheItem entry = getCacheItem(item);
        // QUEUED counts as downloading, so a queued track offers cancel rather than download.
        boolean downloading = entry.state == CacheItem.CacheItemState.QUEUED || entry.state == CacheItem.CacheItemState.DOWNLOADING;
        // Live streams never get download entries; a pinned track that isn't downloading gets
        // nothing here but gets delete below.
        if (item.isDownloadable() && !item.type.isLiveStream()) {
            if (downloading) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (!entry.pinned) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        boolean current = playlist.isCurrentIndex(position);
        // Preparing counts as playing, so pause and stop show while the track is still loading.
        boolean playing = current && (playlist.playerState == AudioService.PlaybackState.Playing
                || playlist.playerState == AudioService.PlaybackState.Preparing);
        if (playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        } else {
            menu.add(current ? 15 : 14, position, 0, R.string.audio_context_menu_play);
        }
        // Offered for the current track, or for another one with saved progress; a track with
        // progress 0 that isn't current gets no restart entry.
        if (current || (entry.progress > 0 && !downloading)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        if (entry.pinned) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the layout changes,
            // and the listener receives it unchanged.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's entries come first; addTrackStateItems adds nothing when the position
            // has no item, as with NO_POSITION.
            menuListener.onCreateTrackContextMenu(menu, position);
            addTrackStateItems(menu, position);
        }
    }
}
