package com.ixlerel.dev5820.app622781;

final class Audioplayer_1583758326_71317c6ba5$17
  implements TrackInfoCallback
{
  final Audioplayer_1583758326_71317c6ba5 outer;
  final AudioItem audioItem;
  
  Audioplayer_1583758326_71317c6ba5$17(Audioplayer_1583758326_71317c6ba5 paramAudioplayer_1583758326_71317c6ba5, AudioItem paramAudioItem)
  {
    this.outer = paramAudioplayer_1583758326_71317c6ba5;
    this.audioItem = paramAudioItem;
  }
  
  /**
   * Fields are overwritten before dialog 2 is shown. A null TrackInfo clears artist, album and
   * year, so values from the previous item do not carry over.
   */
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1583758326_71317c6ba5.access$5300(this.outer);
    this.outer.infoTitle = this.audioItem.title;
    if (paramTrackInfo != null)
    {
      this.outer.infoArtist = paramTrackInfo.artist;
      this.outer.infoAlbum = paramTrackInfo.album;
      this.outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // Genre is always cleared. It is not taken from TrackInfo even when one is present.
    this.outer.infoGenre = "";
    this.outer.infoDescription = this.audioItem.description;
    Audioplayer_1583758326_71317c6ba5.access$5100(this.outer);
    // infoDialogShown is set before showDialog(2), so it is already true while the dialog is being
    // shown.
    this.outer.infoDialogShown = true;
    Audioplayer_1583758326_71317c6ba5.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
