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

/**
 * IntentService that handles LOAD, EXPAND and SAVE one request at a time on its worker thread.
 * Each status change is also written to SharedPreferences under "STATUS", so getStatus can read it
 * from any ContextWrapper without binding to the service.
 */
public class Audioplayer_1583758082_7a5dc8c58e_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance. It is replaced only after a successful
   * load or expansion.
   */
  private static Playlist currentPlaylist;
  /**
   * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager localBroadcastManager;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audioplayer_1583758082_7a5dc8c58e_PlaylistManager()
  {
    super("Audioplayer_1583758082_7a5dc8c58e_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
   * falls back to 86400000 ms (24 hours) in onHandleIntent.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.LOAD", null, paramContext, Audioplayer_1583758082_7a5dc8c58e_PlaylistManager.class);
    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale, or the file is missing or
   * unreadable, and status records which. Only a fresh load reaches AudioService.onPlaylistLoaded.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader localLoader = this.loader;
    Playlist localPlaylist = null;
    if (localLoader != null)
    {
      PlaylistStatus localPlaylistStatus;
      // A FileNotFoundException from open or read maps to NOT_FOUND. Any other IOException maps to
      // ERROR_LOADING.
      try
      {
        long l2 = System.currentTimeMillis();
        this.loader.open(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age in ms. For example, now 10000 and timestamp 4000 give 6000, which is stale under a
          // max age of 5000.
          long l1 = l2 - this.loader.timestamp;
          // A positive maximum age rejects files that are too old or dated in the future
          if ((paramLong > 0L) && ((l1 < 0L) || (l1 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        else if (this.loader.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Reads the persisted value, so it reflects the last setStatus from any instance. Returns
   * UNKNOWN if nothing was ever written. valueOf throws if the stored string is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localPlaylistStatus;
  }
  
  public static String getKeyPrefix()
  {
    return "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.";
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", paramString);
    this.localBroadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
   * broadcast. An IOException from write ends the same way.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this,paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString,null);
  }
  
  /**
   * commit writes synchronously, so the status is stored before the next step runs on this thread.
   */
  private void saveStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        localEditor.commit();
      }
    }
  }
  
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    saveStatus("STATUS", paramPlaylistStatus);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // The loader is left alone while SAVING, so a write in progress is not marked cancelled on
    // destroy.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str = paramIntent.getAction();
      if ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.LOAD".equals(str))
      {
        // LOADING is stored before the filename is checked, so an empty filename still ends with
        // ERROR_LOADING persisted.
        setStatus(PlaylistStatus.LOADING);
        str = paramIntent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
        long l = paramIntent.getLongExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS",86400000L);
        if ((str == null) || ("".equals(str)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(str,null);
          return;
        }
        Playlist localPlaylist = loadPlaylist(str,l);
        // This runs after loading, so a CANCEL that arrives mid-load reports CANCELLED_LOADING
        // even when a playlist was read. The current playlist is then left unchanged.
        if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(str,null);
          return;
        }
        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
        if (localPlaylist == null)
        {
          paramIntent = new Intent();
          paramIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          paramIntent.addCategory("android.intent.category.DEFAULT");
          paramIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS", this.status.name());
          paramIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", str);
          this.localBroadcastManager.sendBroadcast(paramIntent);
          return;
        }
        if (localPlaylist != null)
        {
          paramIntent = new Intent();
          paramIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_LOADED");
          paramIntent.addCategory("android.intent.category.DEFAULT");
          // The current playlist is replaced before the intent is handed on.
          setCurrentPlaylist(localPlaylist);
          paramIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", str);
          paramIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
          this.localBroadcastManager.sendBroadcast(paramIntent);
        }
      }
      else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.EXPAND".equals(str))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = getCurrentPlaylist();
        if (localPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null,null);
          return;
        }
        str = localPlaylist.id;
        // These IDs default to 0, and getStringArray(0) throws Resources.NotFoundException, so
        // EXPAND intents must carry all four array IDs.
        int i = paramIntent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID",0);
        int j = paramIntent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID",0);
        int k = paramIntent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
        int m = paramIntent.getIntExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
        String localFilename = paramIntent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME");
        boolean bool;
        // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty filename. A missing
        // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
        if (("".equals(localFilename)) || (!paramIntent.getBooleanExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false))) {
          bool = false;
        } else {
          bool = true;
        }
        Playlist localExpanded;
        // A cancelled request reports CANCELLED_EXPANDING and stops with no expanded playlist
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,localPlaylist.id);
          return;
        }
        else if (localPlaylist != null)
        {
          Resources localResources = getResources();
          if (localResources != null)
          {
            this.expander = new Playlist.PlaylistExpander(localPlaylist.id,localPlaylist.name);
            if (this.expander != null)
            {
              String[] arrayOfString1 = localResources.getStringArray(i);
              String[] arrayOfString2 = localResources.getStringArray(j);
              String[] arrayOfString3 = localResources.getStringArray(k);
              String[] arrayOfString4 = localResources.getStringArray(m);
              Playlist.PlaylistExpander localExpander = this.expander;
              localExpander.creator = localPlaylist.creator;
              localExpander.info = localPlaylist.info;
              localExpander.annotation = localPlaylist.annotation;
              localExpander.image = localPlaylist.image;
              localExpanded = localExpander.expand(arrayOfString1,arrayOfString2,arrayOfString3,arrayOfString4).build();
            }
            else
            {
              localExpanded = null;
            }
          }
          else
          {
            localExpanded = null;
          }
        }
        else
        {
          localExpanded = null;
        }
        // Checked after build, so a CANCEL that arrives during expansion discards the result and
        // keeps the current playlist.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null,str);
          return;
        }
        if (localExpanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(localPlaylist);
          if (localExpanded != null)
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            localIntent.addCategory("android.intent.category.DEFAULT");
            setCurrentPlaylist(localExpanded);
            localIntent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.PLAYLIST_ID", localExpanded.id);
            this.localBroadcastManager.sendBroadcast(localIntent);
          }
          // The save runs after EXPANDED is set, so status moves EXPANDED, then SAVING, then SAVED
          // or ERROR_SAVING.
          if (bool) {
            savePlaylist(localExpanded,localFilename);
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
        // Saves whatever playlist is current. If none has been loaded or expanded yet, the result
        // is ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(),paramIntent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME"));
      }
      else
      {
        "com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.CANCEL".equals(str);
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL can set the
    // flags checked by work already running. super still queues the CANCEL intent afterwards.
    if ((paramIntent != null) && ("com.ixlerel.dev5820.app622781.Audioplayer_1583758082_7a5dc8c58e.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
