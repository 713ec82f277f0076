/*
 * A data callback for one item that passes the loaded data to the outer player's showTrackInfo
 * and, on failure, keeps the error text only for codes -3 and -1.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583757647_ee21f8610b$16 implements DataSource.DataCallback {
    final Audioplayer_1583764044_f4846747d9 outer;
    final AudioItem item;

    Audioplayer_1583757647_ee21f8610b$16(Audioplayer_1583764044_f4846747d9 audioplayer_1583757647_ee21f8610b, AudioItem audioItem) {
        this.outer = audioplayer_1583757647_ee21f8610b;
        this.item = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData audioData) {
        this.outer.showTrackInfo(this.item, audioData);
    }

    @Override
    public final void onError(String str, int i) {
        // Any other error code is dropped with no effect.
        if (i == -3 || i == -1) {
            this.outer.lastBadHtml = str;
        }
    }
}
