/*
 * Passes the data loaded for one audio item to the outer player's showTrackInfo, and on error
 * keeps the message in lastBadHtml only for return codes -3 and -1.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765239_a4853a9207$16 implements DataSource.DataCallback {

    final Audioplayer_1583765239_a4853a9207 outer;

    final AudioItem item;

    Audioplayer_1583765239_a4853a9207$16(Audioplayer_1583765239_a4853a9207 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(AudioData data) {
        outer.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String msg, int retCode) {
        if (retCode == -3 || retCode == -1) outer.lastBadHtml = msg;
    }
}
