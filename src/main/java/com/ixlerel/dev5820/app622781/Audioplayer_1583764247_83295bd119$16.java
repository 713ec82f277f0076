package com.ixlerel.dev5820.app622781;

/**
 * Forwards the data loaded for one item to the player.
 */
final class Audioplayer_1583764247_83295bd119$16 implements ItemCallbacks.ItemCallback {

    final Audioplayer_1583764247_83295bd119 player;

    final AudioItem item;

    Audioplayer_1583764247_83295bd119$16(Audioplayer_1583764247_83295bd119 player, AudioItem audioitem) {
        super();
        this.player = player;
        item = audioitem;
    }

    @Override
    public final void onDataLoaded(DataResult result) {
        Audioplayer_1583764247_83295bd119.access$3300(player, item, result);
    }

    @Override
    public final void onError(String htmlData, int errorId) {
        // Only error ids -3 and -1 keep the returned HTML in lastBadHtml, and other errors are
        // ignored.
        if (errorId == -3 || errorId == -1) {
            player.lastBadHtml = htmlData;
        }
    }
}
