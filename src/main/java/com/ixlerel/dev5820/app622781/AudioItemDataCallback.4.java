/*
 * Passes fetched audio data for one item to the player's handleData; on failure it stores the
 * message in the player's dataErrorMessage field for two failure types and drops the rest.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemDataCallback implements AudioDataFetcher.DataCallback {

    final Audioplayer_1583764441_2e70004e0c player;
    final AudioItem item;

    AudioItemDataCallback(final Audioplayer_1583764441_2e70004e0c player, final AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public void onData(AudioData data) {
        player.handleData(item, data);
    }

    @Override
    public void onFailure(String message, int type) {
        // only failure types -3 and -1 keep their message
        if (type == -3 || type == -1) {
            player.dataErrorMessage = message;
        }
    }
}
