/*
 * Callback for one audio item's data load: loaded data goes with the item to the activity's
 * showTrackInfo.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583763153_2cb98077cc$16 implements DataSource.DataCallback {
    final Audioplayer_1583764044_f4846747d9 activity;
    final AudioItem audioItem;

    Audioplayer_1583763153_2cb98077cc$16(Audioplayer_1583764044_f4846747d9 audioplayer_1583763153_2cb98077cc, AudioItem audioItem) {
        this.activity = audioplayer_1583763153_2cb98077cc;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData audioData) {
        this.activity.showTrackInfo(this.audioItem, audioData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 store the string in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
