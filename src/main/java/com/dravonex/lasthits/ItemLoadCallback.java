/*
 * Forwards item-loader results for one audio item to the Audio539050 screen: a loaded item goes to
 * onTrackLoaded, and a status of -1 or -3 stores the item id in errorText.
 */
package com.dravonex.lasthits;

final class ItemLoadCallback implements ItemLoader.Listener {
	final Audio539050 audio;
	final AudioItem audioItem;

	ItemLoadCallback(Audio539050 audio,
			 AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onItemLoaded(LoadItemRequest loadItemRequest) {
		Audio539050.onTrackLoaded(this.audio,
					  this.audioItem,
					  loadItemRequest);
	}
	
	@Override
	public final void onRequestStatus(String itemId, int requestStatus) {
		switch (requestStatus) {
		default:
			break;
		case -1:
		case -3:
			audio.errorText = itemId;
		}
	}
}
