/*
 * Runnable that shows the track-info dialog for an item with only its title and URI, blanking
 * artist, album, year and shoutcast. It takes the same steps as Audioplayer$17 with null info, but
 * does not call clearTrackInfo after refreshing the views.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer$18
  implements Runnable
{
  final Audioplayer_1583764044_f4846747d9 player;
  final AudioItem item;

  Audioplayer$18(Audioplayer_1583764044_f4846747d9 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.clearTrackInfo();
    this.player.clearTrackInfo();
    this.player.trackInfoTitle = this.item.title;
    this.player.trackInfoArtist = "";
    this.player.trackInfoAlbum = "";
    this.player.trackInfoYear = "";
    this.player.trackInfoShoutcast = "";
    this.player.trackInfoDescription = this.item.uri;
    this.player.updateTrackInfoViews();
    this.player.showingTrackInfo = true;
    this.player.showDialog(2);
  }
}
