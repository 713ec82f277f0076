/*
 * Callback for one audio item that shows its track info when the data loads; on error ids -3 and
 * -1 it stores the returned HTML on the player's lastBadHtml, and it ignores any other error.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764247_83295bd119$16 implements DataSource.DataCallback {

    final Audioplayer_1583764044_f4846747d9 player;

    final AudioItem item;

    Audioplayer_1583764247_83295bd119$16(Audioplayer_1583764044_f4846747d9 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onDataLoaded(AudioData result) {
        player.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlData, int errorId) {
        if (errorId == -3 || errorId == -1) {
            player.lastBadHtml = htmlData;
        }
    }
}
