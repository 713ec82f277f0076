/*
 * Data callback bound to one AudioItem that hands loaded AudioData to the outer activity's
 * showTrackInfo and, only for status codes -3 and -1, keeps the error's HTML source in
 * lastHtmlSource.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583765662_649a5f8b22$16 implements DataSource.DataCallback {

    final AudioItem item;
    final Audioplayer_1583765662_649a5f8b22 outer;

    Audioplayer_1583765662_649a5f8b22$16(Audioplayer_1583765662_649a5f8b22 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(AudioData result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String htmlSource, int statusCode) {
        if ((statusCode == -3) || (statusCode == -1)) {
            outer.lastHtmlSource = htmlSource;
        }
    }
}
