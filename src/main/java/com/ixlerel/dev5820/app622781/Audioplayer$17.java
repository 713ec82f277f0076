/*
 * Fills the player's track-info fields when track info for an item arrives, then shows it. It
 * removes dialog 3 and takes the title from the item. Artist, album and year come from the
 * TrackInfo, or are blank when it is null, and the description is the item's URI. It then
 * refreshes the views, sets showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer$17
  implements TrackInfoCallback
{
  final Audioplayer_1583764044_f4846747d9 player;
  final AudioItem item;

  Audioplayer$17(Audioplayer_1583764044_f4846747d9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    this.player.trackInfoTitle = this.item.title;
    // With null info the dialog still opens, showing only the item's title and URI.
    if (trackInfo != null)
    {
      this.player.trackInfoArtist = trackInfo.artist;
      this.player.trackInfoAlbum = trackInfo.album;
      this.player.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.player.trackInfoArtist = "";
      this.player.trackInfoAlbum = "";
      this.player.trackInfoYear = "";
    }
    // The shoutcast text is always cleared because TrackInfo supplies none.
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.uri;
    this.player.updateTrackInfoViews();
    this.player.showingTrackInfo = true;
    this.player.clearTrackInfo();
    this.player.showDialog(2);
  }
}
