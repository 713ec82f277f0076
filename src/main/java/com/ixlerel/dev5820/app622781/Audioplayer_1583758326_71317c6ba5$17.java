package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758326_71317c6ba5$17
  implements TrackInfoCallback
{
  final Audioplayer_1583764044_f4846747d9 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$17(Audioplayer_1583764044_f4846747d9 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.audioItem = audioItem;
  }
  
  /**
   * Fields are overwritten before dialog 2 is shown. A null TrackInfo clears artist, album and
   * year, so values from the previous item do not carry over.
   */
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.audioItem.title;
    if (info != null)
    {
      this.outer.trackInfoArtist = info.artist;
      this.outer.trackInfoAlbum = info.album;
      this.outer.trackInfoYear = info.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Shoutcast text is always cleared. It is not taken from TrackInfo even when one is present.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.audioItem.description;
    this.outer.updateTrackInfoViews();
    // showingTrackInfo is set before showDialog(2), so it is already true while the dialog is being
    // shown.
    this.outer.showingTrackInfo = true;
    this.outer.clearTrackInfo();
    this.outer.showDialog(2);
  }
}
