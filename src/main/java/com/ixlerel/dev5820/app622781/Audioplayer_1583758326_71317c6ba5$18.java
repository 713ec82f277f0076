/*
 * Shows the track-info dialog for an AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast empty. On the outer activity it removes dialog 3, fills the
 * fields, refreshes the views, sets showingTrackInfo and then opens dialog 2.
 */
package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758326_71317c6ba5$18
  implements Runnable
{
  final Audioplayer_1583764044_f4846747d9 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$18(Audioplayer_1583764044_f4846747d9 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.audioItem.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
