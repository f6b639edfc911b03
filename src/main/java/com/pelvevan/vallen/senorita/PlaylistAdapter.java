package com.pelvevan.vallen.senorita;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, one per track, showing its title. A tap plays the row's track;
 * a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public interface ItemClickListener
    {
        void onPlaylistItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onPlaylistContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track of a row, null when there is none.
     */
    public AudioItem getItem(int position)
    {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount()
    {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false))
        {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clickListener.onPlaylistItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                int position = holder.getAdapterPosition();
                menuListener.onPlaylistContextMenu(menu, position);
                addPlayerItems(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AudioItem item = getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        title.setText(item == null ? "" : item.title);
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(position));
    }

    /**
     * Adds the groups the screens' onContextItemSelected handles beyond their own (item id =
     * position): downloads (11 download and play, 12 download, 13 cancel, 19 delete) for a remote
     * file, player actions (14 play, 15 resume, 16 pause, 17 stop, 18 from the start) for any row.
     */
    private void addPlayerItems(ContextMenu menu, int position)
    {
        AudioItem item = getItem(position);
        if (item == null)
        {
            return;
        }
        if (item.isDownloadable() && !item.source.isLive())
        {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        menu.add(15, position, 0, R.string.audio_context_menu_resume);
        menu.add(16, position, 0, R.string.audio_context_menu_pause);
        menu.add(17, position, 0, R.string.audio_context_menu_stop);
        menu.add(18, position, 0, R.string.audio_context_menu_play_from_start);
        if (item.isDownloadable() && !item.source.isLive())
        {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
