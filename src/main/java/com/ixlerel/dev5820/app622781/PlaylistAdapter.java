/*
 * Binds each AudioItem of a Playlist to a row inflated from the layout id given to the
 * constructor, showing its title and description and marking the current track as activated. The
 * playlist can be swapped through setPlaylist, which rebinds every row, and a null playlist counts
 * as empty. The click and context-menu listeners are set on each bind and look up the row's
 * position only when the event fires, so they follow later moves.
 */
package com.ixlerel.dev5820.app622781;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks as rows. A tap goes to the ItemClickListener; a long press builds
 * the row's context menu from the ContextMenuPopulator, followed by the cache and playback
 * entries (groups 11..19) that apply to the row. The item id of every entry is the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuPopulator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuPopulator menuPopulator;
    private final int rowLayoutId;
    /**
     * May be null. onBindViewHolder reads it without a check, which holds because RecyclerView
     * binds only positions below getItemCount, and that is 0 for null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context c, ItemClickListener l, ContextMenuPopulator p, Playlist list,
                           int rowLayoutId) {
        context = c;
        clickListener = l;
        menuPopulator = p;
        playlist = list;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist list) {
        playlist = list;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            // A null or empty title shows the uri instead, e.g. title "" and uri "a.mp3" show
            // "a.mp3".
            holder.title.setText(item.title != null && item.title.length() > 0 ?
                    item.title : item.uri);
            holder.description.setText(item.description);
        }
        // Set to true or false on every bind, so a recycled row never keeps another track's
        // highlight.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed, and that value is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                int pos = holder.getAdapterPosition();
                // The populator's entries go in first, so the cache and playback entries follow
                // them.
                menuPopulator.populateContextMenu(menu, pos);
                addCacheEntries(menu, pos);
            }
        });
    }

    /**
     * The group id names the action and the item id names the row. A downloadable row that isn't
     * current gets groups 11, 12, 13, 15, 18 and 19; a current live stream gets 14, 16, 17 and 18;
     * any other row that is neither downloadable nor current gets only 14.
     */
    private void addCacheEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A live stream is never treated as downloadable, even when isDownloadable says so.
        boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
        boolean current = playlist.isCurrentIndex(position);
        if (downloadable) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(15, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        }
        if (current) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
        }
        if (current || downloadable) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
        }
        if (downloadable) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
    }
}
