/*
 * Passes the result of an audio data fetch for one item back to the player activity, and records
 * the path on some errors.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemDataCallback implements AudioDataFetcher.DataCallback {
    final Audioplayer_1583758524_63c81814ee player;
    final AudioItem item;

     AudioItemDataCallback(Audioplayer_1583758524_63c81814ee audioplayerActivity, AudioItem audioItem) {
        this.player = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onError(String path, int errorCode) {
        // Only codes -1 and -3 record the path; other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            player.failedPath = path;
        }
    }

    @Override
    public final void onDataReady(AudioData data) {
        player.onAudioDataReady(this.item, data);
    }
}
