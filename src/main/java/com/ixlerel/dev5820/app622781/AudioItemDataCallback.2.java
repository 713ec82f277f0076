package com.ixlerel.dev5820.app622781;

/**
 * Passes loaded data to the owning player for a single item.
 */
final class AudioItemDataCallback implements DataSource.DataCallback {
    final AudioItem item;
    final Audioplayer_1583761031_6b2590ca6a owner;

    AudioItemDataCallback(Audioplayer_1583761031_6b2590ca6a AudioPlayer, AudioItem audioItem) {
        owner = AudioPlayer;
        item = audioItem;
    }

    @Override
    public final void onDataLoaded(AudioData audioData) {
        Audioplayer_1583761031_6b2590ca6a.access$3300(this.owner, this.item, audioData);
    }

    @Override
    public final void onError(final String message, final int errorType) {
        // Records the message only for error types -3 and -1; other errors are dropped.
        if (errorType == -3
                || errorType == -1) {
            this.owner.lastErrorMessage = message;
        }
    }
}
