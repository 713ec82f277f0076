/*
 * Saves an AudioCacheMap, fetched by filename from AudioCacheService, to that file on the
 * IntentService worker thread. It reports the result by local broadcast as SAVED, CANCELLED or
 * ERROR, each carrying the request's extras. onStartCommand runs first on the main thread: on
 * Android O and later it puts the service in the foreground on the channel made in onCreate, and
 * for a CANCEL action it signals the running save and stops the service. onHandleIntent keeps its
 * CancelSignal in task so that onStartCommand and onDestroy can cancel it, and it leaves the
 * foreground when done.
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

import java.io.IOException;

public class AudioCacheSaver extends IntentService
{
	/**
	 * Signal of the save in progress, or null; it is set on the worker thread and read by
	 * onStartCommand and onDestroy on the main thread.
	 */
	private CancelSignal task;
	/**
	 * True between startForeground in onStartCommand and the matching stopForeground, so the
	 * notification is removed once.
	 */
	private boolean			inForeground;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	/**
	 * Both this service and AudioCacheUpdater use this channel id and notification id.
	 */
	private static final String channelId = "audio_cache";
	private static final int notificationId = R.id.audio_cache_save_notification;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26, which is also the only case where
		// onStartCommand calls startForeground.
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
		// Cancelling here stops a save still running on the worker thread when the service is
		// destroyed.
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

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// CANCEL requests reach the worker queue too, after onStartCommand has already acted on
		// them, so there is nothing left to do.
		if ("com.ixlerel.dev5820.app622781.AudioCacheSaver.action.CANCEL".equals(intent.getAction()))
			return;
		boolean saved = false;
		String filename = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.FILENAME");
		// A null map means nothing is cached under this filename, which ends in an ERROR
		// broadcast.
		AudioCacheMap tmpMap = AudioCacheService.getCache(filename);
		if (tmpMap != null)
		{
			if (filename != null && filename.length() > 0)
			{
				CancelSignal signal = new SimpleCancelSignal();
				task = signal;
				try
				{
					tmpMap.saveToFile(this, filename, signal);
					// saveToFile returns normally when cancelled, so only the signal tells a
					// cancelled save from a finished one.
					if (signal.isCancelled())
					{
						// Setting saved on cancellation too means a cancelled save sends only
						// CANCELLED and not also ERROR.
						saved = true;
						
						Intent bi = new Intent();
					    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.CANCELLED");
					    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
					    if (intent != null) bi.putExtras(intent);		    
					    broadcastManager.sendBroadcast(bi);			
					} else
					{
						saved = true;
						
						Intent bi = new Intent();
					    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.SAVED");
					    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
					    if (intent != null) bi.putExtras(intent);		    
					    broadcastManager.sendBroadcast(bi);		
					}
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Reached with saved false for a null map, an empty or missing filename, or an IOException
		// from saveToFile.
		if (!saved)
		{
			Intent bi = new Intent();
		    bi.setAction("com.ixlerel.dev5820.app622781.AudioCacheSaver.broadcast.ERROR");
		    bi.addCategory(Intent.CATEGORY_DEFAULT);		      
		    if (intent != null) bi.putExtras(intent);		    
		    broadcastManager.sendBroadcast(bi);				
		}
		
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
				// The notification is rebuilt for every start request; each request started on O
				// or later must call startForeground.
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
				if (action.equals("com.ixlerel.dev5820.app622781.AudioCacheSaver.action.CANCEL"))
				{
					// Only the running save is signalled; the save itself ends in onHandleIntent
					// and broadcasts CANCELLED there.
					if (task != null) task.cancel();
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
