/*
 * Forwards the result of a DataSource load for one AudioItem to its owner: data goes to
 * showTrackInfo with the item, and some errors are kept in lastBadHtml.
 */
package com.ixlerel.dev5820.app622781;

final class ItemLoadCallback implements DataSource.DataCallback {
    final Audioplayer_1583764044_f4846747d9 owner;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1583764044_f4846747d9 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDataLoaded(AudioData result) {
        owner.showTrackInfo(item, result);
    }

    /**
     * Only statuses -3 and -1 record the message. Status -2, 0 and any other value leave
     * lastBadHtml unchanged.
     */
    @Override
    public final void onError(String msg, int status) {
        switch (status) {
            case -3:
            case -1:
                // No break follows, so control falls into the empty cases below and the method
                // ends.
                owner.lastBadHtml = msg;
            case -2:
            case 0:
            default:
        }
    }
}
