package com.ixlerel.dev5820.app622781;

final class Audioplayer$17
  implements TrackInfoCallback
{
  final Audioplayer player;
  final AudioItem item;

  Audioplayer$17(Audioplayer player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.player.removeDialog(3);
    Audioplayer.access$5300(this.player);
    this.player.infoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from an earlier track are not
    // shown.
    if (trackInfo != null)
    {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoYear = trackInfo.year;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoYear = "";
    }
    // The comment is always cleared because TrackInfo supplies none.
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    Audioplayer.access$5100(this.player);
    // Fields are filled before the flag is set and dialog 2 is shown, so the dialog sees the
    // values for this item.
    this.player.showingTrackInfo = true;
    Audioplayer.access$5500(this.player);
    this.player.showDialog(2);
  }
}
