/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * hands playback to a bound AudioService, while mirroring that service's state in the play and
 * pause buttons, seek bar, time labels and title. The playlist comes either straight from resource
 * arrays or, when those arrays make it expandable, from a playlist manager service that loads,
 * expands and saves it in the background and reports back through local broadcasts. onStart binds
 * the audio and cache services and registers the broadcast receivers, and onStop undoes each of
 * these, so the service fields and receivers can be null at any time the activity is not started.
 * Context-menu actions set ringtones through a permission chain that parks the request in
 * pendingRingtoneType and pendingTrackIndex, show track metadata through managed dialogs 2 and 3,
 * and drive the cache service. A CacheSyncTask checks cache records against files on disk and
 * against the current playback state.
 */
package com.ixlerel.dev5820.app622781;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, which is why refreshPlaylist passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audioplayer_1583764044_f4846747d9 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuPopulator {
	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the "material"
	 * theme is enabled for this context.
	 */
	private static AndromoActivity.ThemeGate themeChecker = new AndromoActivity.ThemeGate();
	/**
	 * Resource id of the app's label, looked up once in onCreate while it is still -1; share
	 * actions use it to build the fallback text when no track text is available.
	 */
	int appLabelResId = -1;
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch background is not -1; it then
	 * becomes the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Root of the track info dialog's content, inflated in onCreateDialog(2); onPrepareDialog
	 * fills its views and onSaveInstanceState reads the scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog, saved while the dialog shows and restored
	 * after layout in onPrepareDialog; reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Text shown in the track info dialog. fillTrackInfo writes these fields, onSaveInstanceState
	 * and onCreate carry them across recreation, and onPrepareDialog hides any section whose
	 * string is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata is being fetched. Non-null from the context-menu request until the fetch
	 * finishes, fails or is cancelled; it is saved under "GettingTrackInfo" so a recreated
	 * activity knows a request was in progress.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
	 * cancel it; cleared by every completion path.
	 */
	TrackInfoLoader infoTask;
	/**
	 * Uri of the last live stream whose metadata fetch reported an error. isNewHtml compares
	 * against it, so asking again for that same stream shows the item's own fields at once instead
	 * of starting another fetch. Saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays call for expansion through the playlist manager; then onStop
	 * saves the playlist and onRestart reloads or re-expands it, and the menu keeps its refresh
	 * action.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylist starts track 0 (unless an autoplay
	 * track is pending) and then clears the flag.
	 */
	private boolean refreshPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, or null before the options menu exists or when the menu has no
	 * refresh action; showRefreshAction and hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is known. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
	 * onSaveInstanceState stores it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. The service may hold a different list; isServicePlaylist tells
	 * whether they match, and most UI updates are skipped when they do not.
	 */
	private Playlist playlist;
	private AudioCacheApi pendingCacheItem;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * cacheServiceBound is set once the connection arrives, while cacheServiceBindRequested
	 * records that bindService succeeded; onStop clears both.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
	 * consumed once, by whichever of onServiceConnected or refreshPlaylist runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Local ringtone code (1 ringtone, 2 notification, 3 alarm) and row index of a ringtone
	 * request waiting on a permission dialog or the system settings screen; -1 means nothing is
	 * pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;
	/**
	 * One reused Toast, so a new shuffle or repeat message replaces the text of the one on screen
	 * instead of queueing another.
	 */
	private Toast toast = null;
	/**
	 * Both colors start as white with alpha 0xDF (223 of 255, about 87 percent opaque) and are
	 * replaced by applyColors once theme or toolbar colors are known.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound becomes true only in onServiceConnected; serviceBindRequested is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuItemAsAction = true;
	/**
	 * Visibility to apply on the blink timer's next tick; flipped after every tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so callbacks from the metadata tasks post
	 * their dialog work through it to the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	// Blinks the elapsed time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing blinks until setCurrentTime has looked up currentTimeView. With blinkVisible
			// starting false, the first tick hides the label, the second shows it, and so on.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Receives the bound AudioService. On connect it syncs the controls, agrees on one shared
	 * playlist with the service and starts any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder wraps a reference to the service; the null checks that follow cover a
			// reference that yields null.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Syncs the seek bar, time labels and play/pause buttons with the service before the
			// playlists are compared.
			updateSeekBar();
			isIdle();
			// A service paused on this activity's playlist makes the elapsed time blink again, as
			// the Paused broadcast would have done.
			if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// When the service already plays the same list, this activity adopts the
					// service's instance so both share one current index and playback state, and
					// the adapter is pointed at it too.
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setPersistent(isStopped());
						isStopped();
						PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
						if (pa != null) {
							pa.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// A service with no list, or an empty one, is given this activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPersistent(isStopped());
				}
				isStopped();
				// A pending autoplay track wins over refreshPending; both paths clear
				// refreshPending so track 0 is not started afterwards.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Redraws the shuffle and repeat buttons, which may now read their modes from the
			// service.
			refreshIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Receives the bound AudioCacheService, selects its cache files and then starts a
	 * CacheSyncTask to check this playlist's cache records against disk and playback state.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.prefetchCache("Audioplayer_1583764044_f4846747d9_cache.dat");
			// The task reads this activity's fields from its background thread through the
			// activity reference; onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audioplayer_1583764044_f4846747d9.this;
			cacheTask.execute();
			isStopped();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheItem = null;
			isStopped();
		}
	};
	/**
	 * Latest cache sync task; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		// The layout must contain the music controls stub, the RecyclerView with id recycler, and
		// the ad container used in onCreate.
		setContentView(R.layout.audio_main);
	}

	private static boolean isReady() {
		return true;
	}

	private static boolean isIdle() {
		return false;
	}

	private static boolean isStopped() {
		return false;
	}

	private static boolean isActive() {
		return true;
	}

	/**
	 * Builds share text for one track. A title with extra fields becomes, for example, "Song
	 * (Album, Artist, 1999)", or "Song (Artist, 1999)" with no album; with a title and none of the
	 * three it is just the title. The uri follows after a space when the item asks to share it.
	 * With no title the uri alone is used. Either way the text is passed through the listening_to
	 * string.
	 */
	private String describeTrack(AudioItem track) {
		String trackDescription = "";
		if (track != null) {
			String trackTitle = track.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = track.album;
				String trackArtist = track.artist;
				String trackYear = track.year;
				boolean foundAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean foundArtist = trackArtist != null && trackArtist.length() > 0;
				boolean foundYear = trackYear != null && trackYear.length() > 0;
				// Parentheses appear only when at least one of album, artist or year is non-empty,
				// and the fields inside are joined with ", " in album, artist, year order.
				if (foundAlbum || foundArtist || foundYear) {
					trackDescription = trackTitle + " (";
					if (foundAlbum) {
						trackDescription += trackAlbum;
						if (foundArtist) {
							trackDescription += ", " + trackArtist;
						}
						if (foundYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (foundArtist) {
						trackDescription += trackArtist;
						if (foundYear) {
							trackDescription += ", " + trackYear;
						}
					} else if (foundYear) {
						trackDescription += trackYear;
					}
					trackDescription += ")";
				} else {
					trackDescription = trackTitle;
				}
				if (track.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += track.uri;
				}
			} else {
				// Without a title, the uri is used whether or not shouldShareUri allows it.
				String trackFile = track.uri;
				if (trackFile != null && trackFile.length() > 0) {
					trackDescription = track.uri;
				}
			}
		}
		// listening_to takes the description as its format argument, so even an empty description
		// yields that string's fixed text.
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * Compares against the value of Environment.MEDIA_MOUNTED; any other state, including a
	 * read-only mount, counts as not mounted.
	 */
	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * First step of the ringtone chain when the app may not write system settings: the request is
	 * parked in the pending fields, and OK opens the system screen where the user can grant that
	 * access.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int id) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = id;
		String promptText = getString(R.string.write_settings_permission_request);
		showPermissionDialog(promptText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					// -2 is DialogInterface.BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; both
					// buttons share this listener, so the code decides which was pressed.
					case -2:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case -1:
						Intent hookIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						// The package uri makes the settings screen open on this app's own entry.
						hookIntent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
						// Request code 50 is matched in onActivityResult, which continues the
						// chain with the pending type and index.
						startActivityForResult(hookIntent, 50);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			// Back or an outside tap drops the parked request just as Cancel does.
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step of the ringtone chain: checks the external storage write permission, asking for
	 * it (with an explanation first when the platform says one is due) or, if already granted,
	 * setting the ringtone at once. The local ringtone code doubles as the permission request
	 * code, so onRequestPermissionsResult can tell the three kinds apart.
	 */
	private void requestRingtonePermission(final int ringtoneType, final int id) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = id;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String promptText = getString(R.string.file_save_permission_request);
				showPermissionDialog(promptText, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case -2:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case -1:
								// pendingRingtoneType still holds ringtoneType here, since only
								// this dialog's handlers change it before they run.
								ActivityCompat.requestPermissions(Audioplayer_1583764044_f4846747d9.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// The local codes are not RingtoneManager values: the alarm code is 3 here while
			// RingtoneManager.TYPE_ALARM is 4, so every conversion goes through a switch like this
			// one.
			switch (ringtoneType) {
				case 1:
					setRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is complete here, so nothing is left pending.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load this player's saved playlist file. The result
	 * comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 * maxAgeMillis is passed through, e.g. 86400000 ms, which is 24 × 60 × 60 × 1000, one day.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.LOAD", null, this, Audioplayer_1583764044_f4846747d9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583764044_f4846747d9_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Called by metadata fetch callbacks. It clears the fetch state at once and posts the dialog
	 * work to the main thread: the progress dialog 3 is removed, the info fields are filled, the
	 * scroll offset is reset and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final AudioData data) {
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog rather than dismissDialog, so the next request builds a fresh
					// progress dialog.
					removeDialog(3);
					fillTrackInfo(item, data);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the track info strings from the item and, when real data was fetched, adds the fetched
	 * song title and a block of stream statistics. Album, artist and year are always blanked here,
	 * so onPrepareDialog hides those sections.
	 */
	private void fillTrackInfo(final AudioItem item, final AudioData data) {
		// The check is by reference, so only the instance returned by AudioData.empty() counts as
		// empty.
		if (data != null && data != AudioData.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			if (data.getSongTitle().length() > 0) {
				// The fetched song title goes below the item title after a blank line; with a
				// title "Radio" and song "Tune" the dialog shows "Radio", an empty line, then
				// "Tune".
				trackInfoTitle += lineSeparator + lineSeparator + data.getSongTitle();
			}
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			// Any non-zero streamStatus is reported as online.
			String sc1 = getString(data.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			String sc2 = getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners);
			String sc3 = getString(R.string.metadata_peak_listeners, data.peakListeners);
			String sc4 = getString(R.string.metadata_max_listeners, data.maxListeners);
			String sc5 = getString(R.string.metadata_bitrate, data.bitrate);
			// Five lines joined with the platform line separator: status, current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = sc1 + lineSeparator + sc2 + lineSeparator + sc3 + lineSeparator + sc4 + lineSeparator + sc5;
			trackInfoDescription = item.description;
		} else {
			trackInfoTitle = item.title;
			trackInfoAlbum = "";
			trackInfoArtist = "";
			trackInfoYear = "";
			trackInfoShoutcast = "";
			trackInfoDescription = item.description;
		}
	}

	/**
	 * A null uri counts as not new, so a live item without a uri goes straight to its own fields
	 * without a fetch.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Forgets the pending track info request.
	 */
	void clearTrackInfo() {
		infoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The next showDialog(2) fills the views in onPrepareDialog; they show from the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * True only when the cache service is bound and the named file exists on disk; a null or empty
	 * name is false.
	 */
	private boolean isCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's position in it. If the service
	 * holds a different list, the service is left alone; if it holds the same list, the current
	 * track is found in newPlaylist and made current there, and the playback state is copied over.
	 * If the service holds no playlist at all, newPlaylist is handed over directly.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// Both callers set the playlist field to newPlaylist first, so this compares the
				// service's list with the new one.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						// A service playing some other list keeps it; returning here skips
						// setPlaylist.
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service list's own index is trusted only when it points at the item the
					// service is actually playing; otherwise the playing item is looked up in
					// newPlaylist.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// Lookup is by item first and then by uri. If the service plays a
							// track at index 2 of its old list and the expanded list has that uri
							// at index 3, newPlaylist's current index becomes 3.
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An item not found leaves index -1, which fails isValidIndex, so newPlaylist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in the inactive color and SHUFFLE tints the current
	 * icon in the active color. Any other mode takes the default branch, which tints inactive and
	 * returns before the shared tint below.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (mode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this activity's playlist and the service's playlist, redraws the
	 * button, stores the mode under "PLAYLIST_MODE" and shows the message if there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			boolean isSameOrder;
			if (playlist != null) {
				// When both fields refer to one object, it was already shuffled above; shuffling
				// the service's copy only when it is a different instance avoids shuffling the
				// same list twice.
				isSameOrder = servicePlaylist.isSameInstance(playlist);
			} else {
				isSameOrder = false;
			}
			if (mode == Playlist.ShuffleMode.SHUFFLE && !isSameOrder) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is in place before
				// getShuffleMode reads it again.
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
	 * active color, and ALL_TRACKS the plain icon in the active color; any other mode is tinted
	 * inactive and returns early.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (mode) {
				case OFF:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the repeat mode on the service first and on this activity's playlist second, redraws
	 * the button, stores the mode under "REPEAT_MODE" and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Both buttons get the same click listener, which tells them apart by the button code; the
	 * cancel listener covers dismissal without a button.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. running counts only when the service plays this
	 * activity's playlist, so while it plays some other list the play button shows.
	 */
	private void updatePlayPauseButtons(boolean running) {
		boolean running2 = running && isServicePlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (running2) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (running2) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and, for ringtones only, that the device can
	 * make calls. Each failure shows a long toast and stops. Otherwise SetRingtoneService gets the
	 * item, the playlist's folder and the RingtoneManager type.
	 */
	private void setRingtone(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(itemIndex)) {
					audioItem = playlist.getItem(itemIndex);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						// ringtoneType is a RingtoneManager constant here, which
						// getRingtoneTypeName requires; a duration of 1 is Toast.LENGTH_LONG.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), 1).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, 1).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), 1).show();
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so a local code such as 3 would fail with "Invalid type: 3".
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int nameId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(nameId);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of this activity's parent screens come from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only while the "material" theme check passes.
		return themeChecker.isEnabled(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1583764044_f4846747d9_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed analytics type for this screen.
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A background of -1 means no swatch color and leaves the controls bar unpainted; since -1 is
	 * also opaque white (0xFFFFFFFF), a white swatch is treated the same way. The foreground goes
	 * to applyColors, where -1 likewise means derive from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(fgColor);
	}

	private boolean canWriteSettings() {
		// Below API 23 there is no runtime grant for system settings, so writing counts as
		// allowed; from 23 on the platform is asked.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager counts
		// as a device with telephony.
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Return from the system write-settings screen. If the access is now granted and a request
		// is still parked, the chain continues with the storage permission step; otherwise the
		// parked request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets activeColor from the toolbar color, or for -1 from the toolbar theme's foreground when
	 * that theme attribute is set (otherwise the current activeColor stays). inactiveColor starts
	 * equal to it and is derived from the toolbar theme when there is one. Transport buttons,
	 * title and times get the active color; shuffle and repeat start inactive until
	 * refreshIndicators.
	 */
	private void applyColors(int color) {
		if (color == -1) {
			int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, id));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		// With a toolbar theme the inactive color is derived from it
		int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, id), activeColor);
		ImageView playIndicator = (ImageView) findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audioplayer_1583764044_f4846747d9_activity_title);
		// The controls live in a ViewStub inflated with the music_controls layout; an inflated id
		// of NO_ID keeps the id the inflated layout gives its own root.
		ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (playerControlsStub != null) {
			playerControlsStub.setLayoutResource(R.layout.music_controls);
			playerControlsStub.setInflatedId(View.NO_ID);
			if (playerControlsStub.inflate() == null) {
				playerControlsStub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			// Every transport button routes to onClick, which switches on the view id.
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must supply this view: several methods call recyclerView.getAdapter() without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Looked up only once, so the value survives later onCreate paths.
		if (appLabelResId == -1) {
			appLabelResId = AppInfo.getAppNameId(this);
		}
		boolean showTrackInfo;
		if (savedInstanceState != null) {
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved in-flight fetch also counts as showing track info, which makes the playlist
			// load below use a max age of 0.
			if (trackInfoItem != null) {
				showTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the saved status line back in the title view and in statusText.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showTrackInfo = false;
		}
		Intent it = getIntent();
		if (it != null) {
			// -1 when the extra is missing, which means no autoplay.
			autoPlayTrack = it.getIntExtra("AutoPlayTrack", -1);
			it.getBooleanExtra("fromNotification", false);
		}
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, and a
		// plain one is built at once from the four resource arrays with the stored shuffle and
		// repeat modes.
		if (!Audioplayer_1583764044_f4846747d9_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583764044_f4846747d9_track_types, R.array.Audioplayer_1583764044_f4846747d9_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day; 0 is passed when track info was showing or being fetched
				// before recreation.
				long maxAge = (!showingTrackInfo && !showTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same key and owner class are used in expandPlaylist, so both routes build
				// playlists that identify as this player's.
				expander.playlistKey = "Audioplayer_1583764044_f4846747d9/playlist_14";
				expander = expander.fromResources(this, R.array.Audioplayer_1583764044_f4846747d9_track_files, R.array.Audioplayer_1583764044_f4846747d9_track_titles, R.array.Audioplayer_1583764044_f4846747d9_track_descriptions, R.array.Audioplayer_1583764044_f4846747d9_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylist();
			}
		} else {
			// The manager is already busy: only a fresh start recomputes expandability, and a
			// running expansion shows the refresh spinner, or defers it until the menu exists.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1583764044_f4846747d9_track_types, R.array.Audioplayer_1583764044_f4846747d9_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audioplayer_1583764044_f4846747d9_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyColors for the toolbar theme's colors, since no toolbar swatch has arrived
		// yet.
		applyColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the content ad into the same container used in onCreate.
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration-change restart; onPause clears the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outSavedInstanceState) {
		super.onSaveInstanceState(outSavedInstanceState);
		if (trackInfoItem != null) {
			outSavedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outSavedInstanceState.putString("LastBad7Html", lastBadHtml);
		outSavedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outSavedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outSavedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		outSavedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		outSavedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		outSavedInstanceState.putString("TrackInfoYear", trackInfoYear);
		outSavedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outSavedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		outSavedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outSavedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		outSavedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outSavedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is either pinned to the action bar with its share icon or removed
		// entirely.
		if (shareMenuItemAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// Keeps the refresh item only when the playlist can be refreshed; a spinner requested
		// before the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Finishes through the base class's three-argument overload.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// Inflated without a parent and kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its child views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// OK and cancel both end the showing state, so a later save does not
						// reopen the dialog.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Canceling the progress dialog stops the fetch, forgets the item and
						// discards the dialog, so the next request gets a fresh one and a fresh
						// fetch.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		TextView titleText;
		View artistHeading;
		View artistLine;
		TextView artistText;
		View albumHeading;
		View albumLine;
		TextView albumText;
		View yearHeading;
		View yearLine;
		TextView yearText;
		View shoutcastHeading;
		View shoutcastLine;
		TextView shoutcastText;
		View descriptionHeading;
		View descriptionLine;
		TextView descriptionText;
		switch (id) {
			case 2:
				// Skipped unless the dialog is meant to show and its view exists.
				if (showingTrackInfo && trackInfoView != null) {
					titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title is shown as the track_has_no_title string.
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}
					// Each section below has a heading, a divider line and a text view; all three
					// are hidden when the string is null or empty and shown with the text
					// otherwise.
					artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					artistLine = trackInfoView.findViewById(R.id.artist_line);
					artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					albumHeading = trackInfoView.findViewById(R.id.album_heading);
					albumLine = trackInfoView.findViewById(R.id.album_line);
					albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					yearHeading = trackInfoView.findViewById(R.id.year_heading);
					yearLine = trackInfoView.findViewById(R.id.year_line);
					yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					// Stream statistics section, filled only when fillTrackInfo received real
					// data.
					shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					descriptionLine = trackInfoView.findViewById(R.id.description_line);
					descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posting waits until the new text has been laid out, so scrollTo
								// can reach the saved offset; the offset is applied only in this
								// branch, when a description is shown.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
				}
				break;
			case 3:
				// Opening the progress dialog (id 3) starts a metadata fetch for trackInfoItem.
				// Live items go through DataSource. Assets and remote files use the
				// asset or remote task, and the listener shows only the item's own fields,
				// ignoring the fetched data. With no item set, the progress dialog is swapped for
				// the error dialog.
				final AudioItem item = trackInfoItem;
				// An item is set by onContextItemSelected before showDialog(3), or restored from
				// saved state.
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A stream whose last fetch failed shows its own fields straight away,
						// using the empty data marker.
						if (!isNewHtml(item.uri)) {
							showTrackInfo(item, AudioData.empty());
							break;
						}
						// Kept until a callback clears it, so a save during the fetch records it
						// under "GettingTrackInfo".
						trackInfoItem = item;
						// Cancel removes the progress dialog; an error removes it, shows dialog 5
						// and records the stream in lastBadHtml; loaded data goes to
						// showTrackInfo, which also removes it.
						DataSource task = new DataSource(new DataSource.DataCallback() {
							public void onAudioDataFetchCancelled() {
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
										}
									});
								}
							}

							@Override
							public void onError(String message, int code) {
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showDialog(5);
											// Recorded after the error dialog is shown, so the
											// next request for this stream skips the fetch.
											lastBadHtml = item.uri;
										}
									});
								}
							}

							@Override
							public void onDataLoaded(AudioData data) {
								showTrackInfo(item, data);
							}
						});
						// Stored so the progress dialog's cancel listener and onDestroy can stop
						// it.
						infoTask = task;
						task.execute(new String[] {item.uri});
						break;
					}
					trackInfoItem = item;
					// Shared by the asset and remote tasks: cancel removes the progress dialog,
					// failure swaps it for dialog 4, and track info is handed to a helper built
					// with this activity and the item.
					TrackInfoCallback listener = new TrackInfoCallback() {
						public void onAudioDataFetchCancelled() {
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}

						public void onAudioDataFetchFailed() {
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showDialog(4);
									}
								});
							}
						}

						@Override
						public void onTrackInfo(TrackInfo info) {
							// Delegates to a separately defined callback object that receives this
							// activity and the item.
							new Audioplayer_1583764044_f4846747d9$17(Audioplayer_1583764044_f4846747d9.this, item).onTrackInfo(info);
						}
					};
					// Asset tracks are opened from the app's assets, under the playlist's folder
					// when it has one; folder "audio" and uri "a.mp3" give "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task2 = new AssetMetadataTask(listener);
						infoTask = task2;
						try {
							String trackFile = item.uri;
							String dataFile = trackFile;
							String assetFolder = playlist != null ? playlist.folder : null;
							if (assetFolder != null && !"".equals(assetFolder)) {
								dataFile = assetFolder + "/" + trackFile;
							}
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, which leads to the failure dialog below.
							task2.execute(new AssetFileDescriptor[] {getAssets().openFd(dataFile)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showDialog(4);
									}
								});
							}
						}
					} else {
						// Any other item is fetched by uri in the background.
						RemoteMetadataTask task = new RemoteMetadataTask(listener);
						infoTask = task;
						task.execute(new String[] {item.uri});
					}
				} else {
					// With no item to look up, the progress dialog is replaced by the failure
					// dialog 4.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showDialog(4);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audioplayer_1583764044_f4846747d9_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands this playlist to the service and starts at its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					audioIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					audioIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
					startService(audioIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
					return;
				}
			} else if (viewId == R.id.prev) {
				if (isServicePlaylist()) {
					Intent audioIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					// Without the service on this list, only the highlighted row changes; the
					// adapter is redrawn so the new current row shows.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (viewId == R.id.next) {
				if (isServicePlaylist()) {
					Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(audioIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, 1).show();
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE; any other stored mode is
				// switched to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for
				// each step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		int menuId = item.getItemId();
		if (menuId == R.id.shuffle_mode_off) {
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (menuId == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (menuId == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				processed = true;
			}
		} else if (menuId == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				processed = true;
			}
		} else if (menuId == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				processed = true;
			}
		} else if (menuId == R.id.goto_current_track) {
			// Reports that there is no current track and does nothing else.
			Toast.makeText(this, R.string.no_current_track, 1).show();
			processed = true;
		} else if (menuId == R.id.refresh) {
			// The scroll position is saved first because expansion replaces the adapter's data,
			// and refreshPlaylist later restores the position.
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			processed = true;
		} else if (menuId == R.id.stop) {
			if (audioService != null) {
				Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(audioIntent);
			}
			processed = true;
		} else if (menuId == R.id.share) {
			String trackDescription = "";
			if (audioService != null && audioService.isPrepared()) {
				String trackTitle = audioService.getNowPlayingText();
				// The no_track placeholder counts as no text.
				if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
					trackDescription = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.shouldShareUri()) {
					if (trackDescription.length() > 0) {
						trackDescription += " ";
					}
					trackDescription += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackDescription = describeTrack(playlist.getCurrentItem());
			}
			if (trackDescription.length() == 0) {
				trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
			startActivity(sendIntent);
			processed = true;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int selectId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selected = subMenu.findItem(selectId);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int selectId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						selectId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem selected = subMenu.findItem(selectId);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlaybackSource(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.ixlerel.dev5820.app622781.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBindRequested) {
			// bindService returns false when the service cannot be bound; the flag then stays
			// false and the next onStart tries again.
			cacheServiceBindRequested = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5820.app622781.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audioplayer_1583764044_f4846747d9_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A binding that was requested but never connected is unbound as well, since its
		// connection is already registered.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheServiceBindRequested) {
			unbindService(audioCacheConnection);
			cacheServiceBindRequested = false;
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing seekBar also ends the progress loop at its next tick, because progressRunnable
		// only reposts while seekBar is set.
		titleView = null;
		seekBar = null;
		stopBlinking();
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Shows the spinner in the refresh item now, or records the request for onCreateOptionsMenu
	 * when the menu has no refresh item yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Removes the spinner and cancels any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void setTotalTime(String totalTimeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeText);
		}
	}

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void setCurrentTime(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	/**
	 * statusText keeps the text even when the view is missing, so it can be saved and restored
	 * with the instance state.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * Asks the playlist manager to expand this player's playlist from the four resource arrays and
	 * save it to the playlist file afterwards. The expander's playlist carries the key, modes and
	 * owner class and is handed over before the service starts. The result arrives as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1583764044_f4846747d9_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistKey = "Audioplayer_1583764044_f4846747d9/playlist_14";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audioplayer_1583764044_f4846747d9_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_files);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_titles);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_descriptions);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583764044_f4846747d9_track_types);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583764044_f4846747d9_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping its data
	 * afterwards, and restores the scroll position. With a service bound, a pending autoplay
	 * track, or track 0 when refreshPending is set, starts only if the service is stopped, or
	 * paused on another list, so a running track is never cut off.
	 */
	private void refreshPlaylist() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1583764044_f4846747d9));
		} else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) {
				pa.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist == null || audioService == null) {
			return;
		}
		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(autoPlayTrack);
			}
			// The autoplay request is used up even when playback was not started.
			autoPlayTrack = -1;
		} else if (!refreshPending) {
			return;
		} else {
			boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrack(0);
			}
		}
		refreshPending = false;
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is Context.MODE_PRIVATE; shuffle and repeat modes live in this file, apart from
		// the activity preferences used for the scroll position.
		return getSharedPreferences("com.ixlerel.dev5820.app622781.AudioActivity", 0);
	}

	/**
	 * A stored preference wins. loadRepeatPref supplies OFF when nothing is stored, so the
	 * playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatPref();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShufflePref();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return retval;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode item = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			item = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return item;
	}

	private void restoreListPosition() {
		// Activity-private preferences, written by saveListState.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current index in
	 * the activity preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example while the list is empty; 0 is stored
			// instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Looks up the seek bar again and syncs all controls. When the service is missing or plays
	 * another list, everything resets to a disabled "0:00" state with the no_track title.
	 * Otherwise the bar takes the duration as its maximum, shows the position and total time, and
	 * starts the one-second progress loop while playing.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isServicePlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is replaced only when the view was cleared, no status exists or the
				// placeholder shows; playTrack clears titleView to force this, while a status such
				// as an error message otherwise stays.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration2 = audioService.getDuration();
				if (duration2 != -1) {
					setTotalTime(formatTime(duration2));
				} else {
					setTotalTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this.progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only on this playlist; the label follows the thumb
					// either way.
					if (fromUser && audioService != null) {
						if (isServicePlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(Audioplayer_1583764044_f4846747d9.formatTime(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// Called last so the buttons reflect whether the service is playing right now.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private static String formatTime(int milliseconds) {
		return TimeFormat.format(milliseconds);
	}

	/**
	 * The playlist is handed to the manager before the SAVE intent starts, so the service finds it
	 * when the save runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.action.SAVE", null, this, Audioplayer_1583764044_f4846747d9_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583764044_f4846747d9_playlist.json");
		Audioplayer_1583764044_f4846747d9_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshIndicators() {
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		updateShuffleIndicator(shuffleMode);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		updateRepeatIndicator(repeatMode);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Duration 0 is Toast.LENGTH_SHORT; empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", 0);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity, as judged
	 * by Playlist.isSamePlaylist.
	 */
	private boolean isServicePlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Updates the seek bar and elapsed time once, then reposts itself one second later while the
	 * service is still playing; the loop ends when playback stops or seekBar is cleared.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				isIdle();
			}
		}
	};

	@Override
	public void onItemClick(int itemIndex) {
		if (itemIndex < 0) {
			return;
		}
		playTrack(itemIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Makes the row current in this playlist and starts it on the service. The adapter must exist,
	 * since the item is read from it; without an adapter item or a service nothing is played. If
	 * the service is not yet bound, the play intent is also used to bind, and updateSeekBar waits
	 * for onServiceConnected.
	 */
	private void playTrack(int itemIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(itemIndex);
		}
		PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = pa != null ? (AudioItem) pa.getItem(itemIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPersistent(false);
			Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", itemIndex);
			startService(audioIntent);
			// Clearing titleView makes updateSeekBar show the new now-playing text.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateSeekBar();
		}
	}

	/**
	 * Context menu groups encode the action and each item id is the row index: 6 track info, 1
	 * ringtone (only on devices that can make calls), 2 notification sound, 3 alarm sound, 4
	 * share.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem audioItem = playlist.getItem(itemIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches a context action by its group id using the row index carried in the item id; an
	 * id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Shows the progress dialog; its onPrepareDialog starts the metadata fetch for this item.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemIndex);
				if (audioItem != null) {
					trackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Ringtone requests start with the system-settings step when needed and continue with
			// the storage permission step; the same pattern follows for codes 2 and 3.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemIndex);
						if (audioItem != null) {
							// describeTrack always wraps its text in listening_to, so the app-name
							// fallback below is reached only if that wrapped text is empty.
							String trackDescription = describeTrack(audioItem);
							if (trackDescription.length() == 0) {
								trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 1).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Downloads the track and then plays it: a PLAY intent for AudioService, with the
			// playlist id, the manager's action prefix, the title and a pending playlist-load
			// intent, is wrapped in a PendingIntent for the cache service to fire when the
			// download is done.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code for each PendingIntent keeps it from being matched
						// with, and replacing, an earlier one built from an equal intent.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev5820.app622781.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", itemIndex);
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1583764044_f4846747d9_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TITLE", title);
						}
						Intent playlistLoad = Audioplayer_1583764044_f4846747d9_PlaylistManager.createLoadIntent(this, "Audioplayer_1583764044_f4846747d9_playlist.json");
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoad, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null) {
							// The bound cache service is called directly; otherwise the download
							// is requested through a DOWNLOAD intent with the same autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
						}
					}
				}
				break;
			// Downloads without playing, through the bound service or a DOWNLOAD intent with
			// autoplay off.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
							startService(cacheIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			case 13:
				// Canceling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row the service is currently playing from this
			// playlist.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setPersistent(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
					audioService.startPosition = 0;
					audioService.setPersistent(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// On the service's current row, the track restarts from 0 and its recorded cache size
			// is reset; on any other row only the size is reset, which needs the cache service.
			// The list is redrawn when anything changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refreshListView = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setPersistent(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
						refreshListView = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						refreshListView = true;
					}
					if (refreshListView) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs on a background thread and reads the activity's playlist and service fields directly.
	 * It checks each track's cache record against the file on disk and against what the service is
	 * doing, and returns whether any record changed so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1583764044_f4846747d9 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Read once per run; it decides whether QUEUED tracks may start downloading.
				boolean downloadAllowed = ConnectionChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean serviceSamePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For a different list the empty item stands in, so no track matches as
					// current.
					AudioItem serviceCurrentItem = serviceSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							boolean isCurrentTrack = track.isSameTrack(serviceCurrentItem);
							if (activity.audioCacheService.containsItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								// A record marked cached is unmarked when its file is gone. A DOWNLOADED
								// record that is not yet marked cached becomes cached if its file exists,
								// and is reset to NONE otherwise.
								if (cacheItem.cached) {
									if (!activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackUri, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued tracks start downloading only when allowed and only if
								// they are downloadable and not live streams.
								if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.audioCacheService.startDownload(track.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!serviceSamePlaylist || !isCurrentTrack)) {
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and no change in any other
							// state.
							if (serviceSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
								}
								updated = true;
							}
						}
					}
				} else {
					// With no audio service, only the file checks run.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String trackUri = track.uri;
							if (activity.audioCacheService.containsItem(trackUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
								if (cacheItem.cached) {
									if (activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(trackUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(trackUri, true);
									} else {
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService2 = activity.audioCacheService;
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean updated = (Boolean) result;
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the playlist manager's results. A loaded or expanded playlist replaces the current
	 * one with the stored modes, is synced with the service and shown; NOT_LOADED falls back to
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist is replaced: true when the service holds no list
				// or the same list as the old one.
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are read before the swap and applied to the loaded playlist, so
				// the user's choice overrides the modes saved in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audioplayer_1583764044_f4846747d9_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylist();
					refreshIndicators();
					// The loaded playlist is written back through the manager; the expanded branch
					// below does not save, since expansion was asked to save afterwards.
					savePlaylist();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isReady();
					updateSeekBar();
					isIdle();
					if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isStopped();
				}
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing could be loaded, so the playlist is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audioplayer_1583764044_f4846747d9_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylist();
					refreshIndicators();
					if (playlistIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isStopped();
				}
				// The spinner is hidden even when the manager had no playlist to hand over.
				hideRefreshAction();
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583764044_f4846747d9.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatusName = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS");
				if (playlistStatusName == null) {
					return;
				}
				// valueOf throws IllegalArgumentException if the status name is not a
				// PlaylistStatus constant.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
				switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;
					default:
						break;
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isStopped();
		}
	}

	/**
	 * Mirrors audio service broadcasts in the controls, and ignores every broadcast while the
	 * service plays some other list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isServicePlaylist()) {
				if ("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.STATE");
					intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
					// The STATE extra must name a PlaybackState constant; valueOf throws
					// otherwise.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the new now-playing text, the pause button and zero
						// progress.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// Stopped resets progress and shows play; a real status line is blanked,
						// while the no_track placeholder is kept.
						case Stopped:
							resetProgress();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (!(statusText == null || statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing resyncs everything through updateSeekBar, which also
							// restarts the progress loop.
							isReady();
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							// Paused shows play and makes the elapsed time blink.
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}
					// Rows are redrawn after any state change so the playing row's marker follows
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					return;
				} else if ("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED".equals(action)) {
					// Without a seek bar the new position is dropped.
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(formatTime(seekPosition));
						return;
					}
					isIdle();
					return;
				} else if ("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					isActive();
					String text = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. While the service is stopped,
					// new text is blanked if a real status already shows.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
					setTrackTitle(text);
					return;
				} else if ("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ixlerel.dev5820.app622781.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						// The error message takes the place of the track title.
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
}
