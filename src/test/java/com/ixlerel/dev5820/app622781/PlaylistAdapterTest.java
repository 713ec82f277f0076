/*
 * Checks which context-menu groups PlaylistAdapter adds to each row, depending on track type and
 * on which row is current. A three-track list (asset, file, stream) with the stream row set as
 * current is laid out in a real RecyclerView. Then each row's context menu is built and its group
 * ids are read out in order.
 */
package com.ixlerel.dev5820.app622781;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void eachRowGetsTheCacheAndPlaybackEntriesThatApplyToIt() {
        Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(
                new String[]{"audio/chime.wav", "http://127.0.0.1/a.mp3", "http://127.0.0.1:8000/live"},
                new String[]{"Chime", "File", "Live"}, new String[]{"", "", ""},
                new String[]{"asset", "file", "stream"}).build();
        playlist.setCurrentIndex(2);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        // The extra listener adds group 6 to every row, under the row position as item id.
        recycler.setAdapter(new PlaylistAdapter(activity, null,
                (menu, position) -> menu.add(6, position, Menu.NONE, "info"), playlist,
                R.layout.audio_list_row_audioplayer_1583765662_649a5f8b22));
        activity.setContentView(recycler);
        // Measuring and laying out creates a view holder for every position; without this,
        // findViewHolderForAdapterPosition returns null.
        recycler.measure(1000, 2000);
        recycler.layout(0, 0, 1000, 2000);

        // Expected group ids per row, in the order the menu holds them.
        assertEquals("[6, 14]", groups(recycler, 0));
        assertEquals("[6, 11, 12, 13, 15, 18, 19]", groups(recycler, 1));
        assertEquals("[6, 14, 16, 17, 18]", groups(recycler, 2));
    }

    static String groups(RecyclerView recycler, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(recycler.getContext());
        recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id must be the row position, so a selected entry can be traced
            // back to its row.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups.toString();
    }
}
