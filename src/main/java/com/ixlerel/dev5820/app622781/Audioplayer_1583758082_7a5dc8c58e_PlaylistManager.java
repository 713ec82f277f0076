/*
 * Runs playlist work on an IntentService worker thread, choosing load, expand or save by the
 * intent action. Each step records a PlaylistStatus both in the volatile field and in
 * SharedPreferences under "STATUS", so the static helpers can report progress to any
 * ContextWrapper. Outcomes go out as local broadcasts. A playlist that loads or expands is kept in
 * the static currentPlaylist, which EXPAND and SAVE read, so they rely on an earlier LOAD or a
 * setCurrentPlaylist call. CANCEL is handled on the main thread in onStartCommand, which flags the
 * running loader or expander and stops the service.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1583758082_7a5dc8c58e_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it is shared by every instance of the service. It is replaced just before the
   * PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts are sent.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent uses
   * this on the worker thread. It holds the loader for both loading and saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this
   * instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Mirrors the persisted "STATUS" value. Error and not-loaded broadcasts send its name so
   * receivers can tell the cause.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1583758082_7a5dc8c58e_PlaylistManager()
  {
    super("Audioplayer_1583758082_7a5dc8c58e_PlaylistManager");
  }
  
  /**
   * Puts a max age of 0, which turns off the age check because loadPlaylist applies it only when
   * the value is positive. Without the extra, onHandleIntent would fall back to 86400000 ms.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.LOAD", null, context, Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.class);
    intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing or fails to load, and also when the loader is
   * cancelled. In the cancelled case no status is set here, and onHandleIntent reports it after
   * this returns.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader playlistLoader = this.loader;
    Playlist playlist = null;
    if (playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before open(), so the age is measured from when the request started
        // rather than from when the file finished opening.
        long now = System.currentTimeMillis();
        this.loader.open(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give age
          // 90000000, which exceeds the limit, so the result is STALE and null.
          long age = now - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // Reading happens only after the age check passes, and AudioService is told about the
          // playlist after FRESH has been persisted.
          playlist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException fileNotFound)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted status, so it shows the last setStatus from any instance. It returns
   * UNKNOWN when the key is absent, and a stored name must match an enum constant because valueOf
   * is applied to it.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Mode 0 is MODE_PRIVATE. The file name must match the one saveStatus writes to.
    SharedPreferences prefs = context.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager", 0);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return result;
  }
  
  public static String getKeyPrefix()
  {
    return "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * Both this check and the next one read the persisted value, so they can be used without a
   * reference to the running service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus currentStatus = getStatus(context);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * The filename and playlist id extras are added only when they are non-null, so receivers must
   * allow for either one to be missing.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.localBroadcastManager.sendBroadcast(broadcast);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", filename);
    this.localBroadcastManager.sendBroadcast(broadcast);
  }
  
  /**
   * A null playlist, or a null or empty filename, skips the save and goes straight to ERROR_SAVING
   * with an error broadcast. An IOException during save falls through to the same two lines.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this,filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // This return keeps a successful save from reaching the error status below.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename,null);
  }
  
  /**
   * commit() writes synchronously, so the new status is on disk before the caller's next step and
   * a status helper called right after will see it.
   */
  private void saveStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager", 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Every status change goes through here, so the field and the stored preference stay in step.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    saveStatus("STATUS", newStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // onCreate runs before any onHandleIntent, so every broadcast method can use this manager.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is not cancelled while status is SAVING, so a save already in progress is not
    // marked cancelled during teardown.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String str = intent.getAction();
      if ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored before the filename is checked, so pollers see activity even for a
        // request that fails at once.
        setStatus(PlaylistStatus.LOADING);
        str = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
        if ((str == null) || ("".equals(str)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str,null);
          return;
        }
        Playlist playlist = loadPlaylist(str,maxAgeMillis);
        // This check runs after loadPlaylist returns and overrides any status it set. Any cancel
        // flag turns the result into CANCELLED_LOADING.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str,null);
          return;
        }
        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        if (playlist == null)
        {
          intent = new Intent();
          intent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", this.status.name());
          intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", str);
          this.localBroadcastManager.sendBroadcast(intent);
          return;
        }
        if (playlist != null)
        {
          intent = new Intent();
          intent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced before the broadcast, so receivers that call
          // getCurrentPlaylist get the new one.
          setCurrentPlaylist(playlist);
          intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", str);
          intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.localBroadcastManager.sendBroadcast(intent);
        }
      }
      else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.EXPAND".equals(str))
      {
        // EXPAND works on whatever currentPlaylist holds. With none, it ends in ERROR_EXPANDING
        // with no id or filename in the broadcast.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
          return;
        }
        str = playlist.id;
        int filesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID",0);
        int titlesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID",0);
        int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
        int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
        String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding;
        // Saving is chosen only when the flag is true and the filename is not empty. A null
        // filename still passes this test and is then rejected by savePlaylist as ERROR_SAVING.
        if (("".equals(filename)) || (!intent.getBooleanExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))) {
          saveAfterExpanding = false;
        } else {
          saveAfterExpanding = true;
        }
        Playlist expandedPlaylist;
        // A cancelled request reports CANCELLED_EXPANDING and stops with no expanded playlist
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,playlist.id);
          return;
        }
        else if (playlist != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the id and name. Creator, info, annotation and image are copied
            // from the source playlist below, so the expanded playlist keeps them.
            this.expander = new Playlist.PlaylistExpander(playlist.id,playlist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistExpander playlistExpander = this.expander;
              playlistExpander.creator = playlist.creator;
              playlistExpander.info = playlist.info;
              playlistExpander.annotation = playlist.annotation;
              playlistExpander.image = playlist.image;
              // The four string arrays are passed in the order files, titles, descriptions, track
              // types.
              expandedPlaylist = playlistExpander.expand(files,titles,descriptions,trackTypes).build();
            }
            else
            {
              expandedPlaylist = null;
            }
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
        // A cancel that arrives while expand runs is detected only here, after expand has
        // returned.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,str);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist that was expanded from, while currentPlaylist and
          // the broadcast use expandedPlaylist.
          AudioService.onPlaylistExpanded(playlist);
          if (expandedPlaylist != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(expandedPlaylist);
            broadcast.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            this.localBroadcastManager.sendBroadcast(broadcast);
          }
          // Saving runs after the EXPANDED broadcast, and its own statuses (SAVING, then SAVED or
          // ERROR_SAVING) overwrite EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(expandedPlaylist,filename);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,str);
        }
      }
      else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.SAVE".equals(str))
      {
        setStatus(PlaylistStatus.SAVING);
        // When there is no current playlist, savePlaylist ends in ERROR_SAVING and sends an error
        // broadcast.
        savePlaylist(getCurrentPlaylist(),intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.CANCEL".equals(str);
      }
    }
  }
  
  /**
   * This runs on the main thread as soon as the intent arrives, so CANCEL takes effect while
   * earlier work is still running, rather than waiting in the worker queue.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which again cancels a loader or expander that is
      // still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
