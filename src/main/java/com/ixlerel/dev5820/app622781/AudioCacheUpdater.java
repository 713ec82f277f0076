/*
 * Marks one entry of an AudioCacheMap stored in a file as downloaded. A SET_DOWNLOADED request
 * carries the map's filename, the entry key and its path. The worker thread loads the map (a
 * missing file starts from an empty map), sets the path, the flag and the DOWNLOADED status for
 * the key, and saves the map back. It then broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras. Foreground handling and cancelling work as in AudioCacheSaver: onStartCommand promotes
 * the service and signals task on CANCEL, and each exit from onHandleIntent drops the foreground
 * state.
 */
package com.ixlerel.dev5820.app622781;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheUpdater extends IntentService
{
	/**
	 * Signal of the load or save in progress; cleared after each step ends normally so that a
	 * later CANCEL has nothing stale to signal.
	 */
	private CancelSignal task;
	private boolean			inForeground;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	private static final String channelId = "audio_cache";
	private static final int notificationId = R.id.audio_cache_save_notification;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			manager.createNotificationChannel(channel);		
		}
	}
	
	@Override
	public void onDestroy()
	{
		if (task != null)
		{
			task.cancel();
			task = null;
		}
			
		if (inForeground)
		{
			stopForeground(true);
			inForeground = false;
		}
			
		super.onDestroy();
	}

	/**
	 * Copies the request's extras onto the broadcast so receivers can tell which filename and key
	 * it concerns.
	 */
	private void sendCancelled(Intent intent)
	{
		Intent bi = new Intent();
	    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.CANCELLED");
	    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
	    if (intent != null) bi.putExtras(intent);		    
	    broadcastManager.sendBroadcast(bi);
	}
	
	/**
	 * Used for missing extras and for IOExceptions; it carries the request's extras like the other
	 * broadcasts.
	 */
	private void sendError(Intent intent)
	{
		Intent bi = new Intent();
	    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.ERROR");
	    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
	    if (intent != null) bi.putExtras(intent);		    
	    broadcastManager.sendBroadcast(bi);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{						
			final String action = intent.getAction();
			if ("com.ixlerel.dev5820.app622781.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action))
			{
				// Get the AudioCacheMap filename
				String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.AUDIO_CACHE_FILENAME");
				// Each required extra is checked in turn, and an empty string counts as missing;
				// every early return drops the foreground itself because it skips the cleanup at
				// the end of the method.
				if (filename == null || filename.length() == 0)
				{
					sendError(intent);
					if (inForeground)
					{
						stopForeground(true);
						inForeground = false;
					}
					return;
				}
				
				// Get the file key
				String key = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.KEY");
				if (key == null || key.length() == 0)
				{
					sendError(intent);
					if (inForeground)
					{
						stopForeground(true);
						inForeground = false;
					}
					return;
				}
				
				// Get the file path
				String path = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.PATH");
				if (path == null || path.length() == 0)
				{
					sendError(intent);
					if (inForeground)
					{
						stopForeground(true);
						inForeground = false;
					}
					return;
				}

				// Actually load the instance of the AudioCacheMap from the filename
				AudioCacheMap tmpMap = new AudioCacheMap();
				// task is set before loading so that a CANCEL handled in onStartCommand during the
				// load can stop it.
				task = new SimpleCancelSignal();
				try
				{
					tmpMap.loadFromFile(this, filename, task);
					// loadFromFile returns normally when cancelled; in that case nothing is
					// changed or saved.
					if (task != null && task.isCancelled())
					{
						sendCancelled(intent);
						task = null;
						if (inForeground)
						{
							stopForeground(true);
							inForeground = false;
						}
						return;
					}
					task = null;
				} catch (FileNotFoundException e)
				{
					// No saved map yet; continue with the empty one
				} catch (IOException e)
				{
					// Any read failure other than a missing file aborts the update without saving,
					// so an unreadable map is not overwritten by an empty one.
					e.printStackTrace();
					sendError(intent);
					task = null;
					if (inForeground)
					{
						stopForeground(true);
						inForeground = false;
					}
					return;
				}
				
				// Update the data
				tmpMap.setPath(key, path);
				tmpMap.setItemFlag(key, true);
				tmpMap.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
				
				// And save it
				if (filename != null && filename.length() > 0)
				{
					CancelSignal signal = new SimpleCancelSignal();
					task = signal;
					try
					{
						tmpMap.saveToFile(this, filename, signal);
						// A cancelled save broadcasts only CANCELLED, and SAVED is skipped.
						if (signal.isCancelled())
						{
							sendCancelled(intent);
							if (inForeground)
							{
								stopForeground(true);
								inForeground = false;
							}
							return;
						}
						task = null;
						
						Intent bi = new Intent();
					    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheUpdater.broadcast.SAVED");
					    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
					    if (intent != null) bi.putExtras(intent);		    
					    broadcastManager.sendBroadcast(bi);							
					} catch (IOException e)
					{
						e.printStackTrace();
						sendError(intent);
						if (inForeground)
						{
							stopForeground(true);
							inForeground = false;
						}
						return;
					}
				}								
			} else if ("com.ixlerel.dev5820.app622781.AudioCacheUpdater.action.CANCEL".equals(action))
			{

			}			  
		}

		// Reached after a successful save, a CANCEL request or an unknown action.
		if (inForeground)
		{
			stopForeground(true);
			inForeground = false;
		}		
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{				
				Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")		
						.setCategory(Notification.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				inForeground = true;
				startForeground(notificationId, notification);				
			}			
			
			String action = intent.getAction();
			if (action != null)
			{
				if (action.equals("com.ixlerel.dev5820.app622781.AudioCacheUpdater.action.CANCEL"))
				{
					// Copying task to a local keeps the null check and the cancel call on the same
					// object while the worker thread may clear the field.
					CancelSignal current = task;
					if (current != null) current.cancel();
					stopForeground(true);
					inForeground = false;
					stopSelf();
					return super.onStartCommand(intent, flags, startId);
				} 
			}
			
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
