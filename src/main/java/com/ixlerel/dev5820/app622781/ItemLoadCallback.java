package com.ixlerel.dev5820.app622781;

final class ItemLoadCallback implements ItemLoader.ItemCallback {
    final Audioplayer_1583765452_6514429a6f owner;
    final AudioItem item;

    ItemLoadCallback(Audioplayer_1583765452_6514429a6f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDataResult(DataResult result) {
        Audioplayer_1583765452_6514429a6f.handleDataResult(owner, item, result);
    }

    /**
     * Only statuses -3 and -1 record the message. Status -2, 0 and any other value leave
     * statusMessage unchanged.
     */
    @Override
    public final void onStatusChanged(String msg, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.statusMessage = msg;
            case -2:
            case 0:
            default:
        }
    }
}
