/*
 * Hands a data-source result for one fixed audio item to the player: loaded data goes to
 * showTrackInfo together with that item.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemDataCallback implements DataSource.DataCallback {
    final AudioItem item;
    final Audioplayer_1583764044_f4846747d9 owner;

    AudioItemDataCallback(Audioplayer_1583764044_f4846747d9 AudioPlayer, AudioItem audioItem) {
        owner = AudioPlayer;
        item = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData audioData) {
        this.owner.showTrackInfo(this.item, audioData);
    }

    @Override
    public final void onError(final String message, final int errorType) {
        // Only error types -3 and -1 keep their message in lastBadHtml; any other error is
        // dropped.
        if (errorType == -3
                || errorType == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
