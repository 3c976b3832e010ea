/*
 * Rows hold no state of their own: every bind and every long press reads the playlist, its player
 * state and the cache service afresh, so a change shows only after setPlaylist or a notify call.
 * getStatusText and createTrackMenu apply the same rules, treating an unselected cache as no
 * download information. Row layouts may lack any of the three text views.
 */
package com.dralerio.lagudangdutreggae;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in the row layout it is given: title, description and a status text for the
 * row's playback or download state. The current track's row is activated. A tap goes to the
 * TrackClickListener. A long press opens the row's context menu: the TrackMenuListener's items,
 * then the play and download items that fit the row. As in the screens, the group id of an item
 * is its action and the item id is the track position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {
    /**
     * The cache file the screens select; AudioCacheService registers its map under this name.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null gives zero rows, which is why onBindViewHolder can read it directly: it only runs for
     * existing rows.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * Rebinds every row with no per-item changes reported, so RecyclerView cannot animate the
     * difference.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for a position outside it.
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
        // Inflated against the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The position is read when the row is used, so it stays right after the list changes.
        // A row on its way out gives RecyclerView.NO_POSITION, which the screens ignore.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // With NO_POSITION the screen's listener still runs, then getItem's null stops the
                // adapter's own items.
                createTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // One flag drives both the row's activated look and whether the player's state may name
        // the status.
        boolean current = playlist.isCurrentIndex(position);
        holder.itemView.setActivated(current);
        setText(holder.title, item != null ? item.title : null);
        setText(holder.description, item != null ? item.description : null);
        int status = item != null ? getStatusText(item, current) : 0;
        // A status of 0 passes null, which empties the view rather than keeping a recycled row's
        // old text.
        setText(holder.status, status != 0 ? context.getString(status) : null);
    }

    /**
     * Skips views the row layout does not have.
     */
    private static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text);
        }
    }

    /**
     * The player's state for the current track, else the download state; 0 when there is
     * nothing to tell.
     */
    private int getStatusText(AudioItem item, boolean current) {
        // For the current track with any other state, such as Stopped, the download state is shown
        // instead.
        if (current) {
            AudioService.PlaybackState state = playlist.playerState;
            if (state == AudioService.PlaybackState.Preparing) {
                return R.string.audio_row_status_preparing;
            } else if (state == AudioService.PlaybackState.Playing) {
                return R.string.audio_row_status_playing;
            } else if (state == AudioService.PlaybackState.Paused) {
                return R.string.audio_row_status_paused;
            }
        }
        // Queued, downloading and failed win over a file on disk; any other status shows
        // Downloaded only when cached is set.
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem == null) {
            return 0;
        } else if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
            return R.string.audio_row_status_queued;
        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
            return R.string.status_downloading;
        } else if (cacheItem.status == CacheItem.CacheStatus.ERROR) {
            return R.string.audio_row_status_download_failed;
        }
        return cacheItem.cached ? R.string.audio_row_status_downloaded : 0;
    }

    /**
     * The row's record in the cache the screens select (an empty one when the cache holds none
     * for it), or null before the cache service has selected that cache.
     */
    private static CacheItem getCacheItem(AudioItem item) {
        // Looked up on every call, so a cache selected later appears at the next rebind.
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
        return cache != null ? cache.getItem(item.uri) : null;
    }

    /**
     * After the screen's items: download and play (11) and download (12) while the file is
     * neither on disk nor on its way, cancel (13) while it is queued or downloading, play (14,
     * or 15 "Stream" for a remote track not on disk) unless the track is playing, pause (16)
     * while it plays, stop (17) while it is the player's track, restart (18) for the player's
     * track or one left paused or stopped, and delete (19) once the file is on disk. Only
     * downloadable items get the download items; live streams get neither those nor restart.
     */
    private void createTrackMenu(ContextMenu menu, int position) {
        // The screen's items are added first, even for a position with no item.
        menuListener.onCreateTrackMenu(menu, position);
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean live = item.type.isLiveStream();
        // A live stream never gets download items, whatever isDownloadable says.
        boolean downloadable = item.isDownloadable() && !live;
        CacheItem cacheItem = getCacheItem(item);
        boolean cached = cacheItem != null && cacheItem.cached;
        // A missing cache counts as NONE, so neither loading nor the paused or stopped checks
        // below hold.
        CacheItem.CacheStatus status = cacheItem != null ? cacheItem.status : CacheItem.CacheStatus.NONE;
        boolean loading = status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
        // Every row except the player's counts as Stopped, so pause and stop only ever appear on
        // the current track.
        AudioService.PlaybackState state = playlist.isCurrentIndex(position) ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // Preparing counts as playing: example, a preparing current track gets no play and no
        // pause (that needs Playing), but gets stop, and restart unless live.
        boolean playing = state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing;

        // A failed download (ERROR) is neither cached nor loading, so both download items are
        // offered again.
        if (downloadable && !cached && !loading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloadable && loading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        if (!playing) {
            // A remote track already on disk is offered Play rather than Stream.
            if (item.isRemote() && !cached) {
                menu.add(15, position, 0, R.string.audio_context_menu_stream);
            } else {
                menu.add(14, position, 0, R.string.audio_context_menu_play);
            }
        }
        if (state == AudioService.PlaybackState.Playing) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        // Beyond the player's track, restart depends only on the download being PAUSED or STOPPED.
        if (!live && (state != AudioService.PlaybackState.Stopped || status == CacheItem.CacheStatus.PAUSED || status == CacheItem.CacheStatus.STOPPED)) {
            menu.add(18, position, 0, R.string.audio_context_menu_restart);
        }
        // Delete needs the same downloadable test, so a live stream's cached file is never offered
        // for deletion.
        if (downloadable && cached) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Finds the three views once per holder; any may be null, which setText tolerates.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            status = (TextView) view.findViewById(R.id.row_status);
        }
    }
}
