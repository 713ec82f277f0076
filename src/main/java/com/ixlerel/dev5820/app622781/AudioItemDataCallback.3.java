/*
 * Receives the outcome of a DataSource request for one AudioItem and reports it to the owning
 * player: loaded data is passed on with the item through access$3300.
 */
package com.ixlerel.dev5820.app622781;

final class AudioItemDataCallback implements DataSource.DataCallback {

	final Audioplayer_1583763381_cc0cba1e93 owner;
	final AudioItem item;

	AudioItemDataCallback(final Audioplayer_1583763381_cc0cba1e93 owner, final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onDataLoaded(final AudioData data) {
		Audioplayer_1583763381_cc0cba1e93.access$3300(this.owner, this.item, data);
	}

	@Override
	public final void onStatus(final String status, final int errorCode) {
		// Only codes -3 and -1 store the message in lastStatusMessage; every other code leaves it
		// unchanged.
		switch (errorCode) {
			case -3:
			case -1:
				this.owner.lastStatusMessage = status;
				break;
			default:
				break;
		}
	}
}
