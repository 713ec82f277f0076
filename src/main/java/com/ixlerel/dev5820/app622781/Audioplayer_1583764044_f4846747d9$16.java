/*
 * Data callback tied to the activity and one audio item: loaded data goes to the activity's
 * showTrackInfo together with the item, and the string from some errors is kept in lastBadHtml.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583764044_f4846747d9$16 implements DataSource.DataCallback {

    Audioplayer_1583764044_f4846747d9$16(Audioplayer_1583764044_f4846747d9 self, AudioItem audioItem) {
        this$0 = self;
        item = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData d) {
        this$0.showTrackInfo(item, d);
    }

    @Override
    public final void onError(String data, int state) {
        // Any other error state is ignored, which leaves lastBadHtml unchanged.
        if (state == -3 || state == -1) {
            this$0.lastBadHtml = data;
        }
    }

    final Audioplayer_1583764044_f4846747d9 this$0;
    final AudioItem item;
}
