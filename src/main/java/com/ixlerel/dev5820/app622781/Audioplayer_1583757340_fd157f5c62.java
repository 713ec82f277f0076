/*
 * Runs an audio player screen: a RecyclerView of playlist tracks plus play, pause, previous, next,
 * shuffle, repeat and seek controls, with playback done by a bound AudioService that receives
 * commands as service intents and reports back through local broadcasts. The playlist is either
 * built at once from resource arrays or, when expandable, loaded, expanded and saved as JSON by a
 * separate playlist manager service, which passes the list back through a static last-playlist
 * slot and a broadcast. A bound AudioCacheService handles downloads, and a CacheSyncTask keeps its
 * records in step with the files on disk and with playback. The row context menu offers track info
 * fetched in the background, sharing, download actions, and setting the track as a ringtone,
 * notification or alarm sound after write-settings and storage permission checks. onStart binds
 * both services and registers the receivers, onStop saves and undoes all of it, and shuffle and
 * repeat modes live in shared preferences.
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
 * Acts as the PlaylistAdapter's row-click and context-menu callback and as the click listener for
 * every transport button, so all user input on the list and the controls funnels into onItemClick,
 * populateContextMenu and onClick.
 */
public class Audioplayer_1583757340_fd157f5c62 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
				   PlaylistAdapter.ContextMenuPopulator {

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
	 * side only would silently lose that piece of state across recreation.
	 */
	private final static String LAST_BAD_7_HTML = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private final static String STATUS_TEXT = "StatusText";

	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" feature is enabled
	 * for this activity.
	 */
	private static ThemeGate themeGate = new ThemeGate();

	private static boolean readyFlag = true;

	/**
	 * Contents of the track-info dialog: set by the metadata callbacks, read by onPrepareDialog
	 * and saved in the bundle, so an open dialog shows the same text after a rotation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view; captured only while the dialog shows, reapplied
	 * by a post in onPrepareDialog, and reset to 0 for every new lookup.
	 */
	int trackInfoScrollY;

	/**
	 * -1 marks the value as not yet set; onCreate fills it from AppInfo, and the share fallbacks
	 * pass it to AppInfo.getAppName.
	 */
	int accentColor = -1;

	/**
	 * Background of the music controls bar, taken from the vibrant swatch in onToolbarSwatchReady.
	 */
	private int toolbarColor;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeGate.isEnabled(this, "material");
	}

	/**
	 * Sound request waiting on a permission: type 1, 2 or 3 from the context menu plus the track
	 * position. -1 in either means nothing is pending; every path that finishes or abandons the
	 * request resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlaybackSource playerType = PlaybackSource.STREAM;

	/**
	 * Created on first use and reused, so a quick second message replaces the first instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * Yields "audio_event"; lower-casing a fixed literal gives the same string on every call.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1583757340_fd157f5c62_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * playlistExpandable says the track arrays go through the playlist manager service instead of
	 * being built in place; playFromStart asks the next connect or adapter refresh to play track
	 * 0; configRetained is true between onRetainCustomNonConfigurationInstance and the next
	 * onPause.
	 */
	private boolean playlistExpandable;
	private boolean playFromStart;
	private boolean configRetained;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Refresh action item, kept only while the options menu exists and needRefresh is set; the
	 * progress spinner is installed as its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu honours it
	 * once refreshItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays; set true for expandable
	 * playlists.
	 */
	private boolean needRefresh;

	/**
	 * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
	 * compared with the no_track placeholder.
	 */
	private String statusText;

	/**
	 * The playlist shown in the list; after the service connects it may be the very instance the
	 * service plays, so changes to it reach the service too.
	 */
	private Playlist playlist;

	/**
	 * Default tints before applyThemeColors runs: alpha 0xDF (223 of 255) over white. activeColor
	 * marks enabled controls and modes, inactiveColor modes that are off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStart binds only if neither is set and onStop unbinds if either is, so each bind
	 * gets one unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Null until onServiceConnected and again after onDestroy; uses check it first.
	 */
	private AudioService audioService;
	/**
	 * cacheBound holds the result of bindService for the cache service and gates unbindService in
	 * onStop.
	 */
	private boolean cacheBound;
	private AudioCacheApi cacheBinding;
	private AudioCacheService audioCacheService;

	/**
	 * Switches for the context-menu entries and the toolbar share action; each is checked both
	 * when building the menu and when handling the choice.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	/**
	 * Flipped on every blink tick; when true the next tick shows the time view, when false it
	 * hides it.
	 */
	private boolean titleBlinkOn = false;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Bound to the looper of the thread that creates the activity, the main thread; metadata
	 * callbacks post their dialog work through it.
	 */
	private final Handler handler = new Handler();

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkHelper = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				// currentTimeView is found lazily by setCurrentTime, so ticks before the first
				// time update change nothing.
				if (currentTimeView != null) {
					if (titleBlinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					titleBlinkOn = !titleBlinkOn;
				}
			}
		}
	);

	/**
	 * Polls the service once a second while it plays: each run copies the position into the seek
	 * bar and the time text and reschedules itself only if isPlaying is still true, so a pause
	 * ends the loop. refreshControls starts it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means the service has no position; SeekBar clamps the -1 to its minimum
					// and the text falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Display rotation seen at creation.
	 */
	private int lastRotation = -1;

	/**
	 * Track position from the AutoPlayTrack extra, or -1. It is consumed once, by whichever of
	 * onServiceConnected or refreshPlaylistAdapter first finds both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audioplayer_1583757340_fd157f5c62_activity_title);

		// Inflates the music controls into the stub. NO_ID keeps the id given in the controls
		// layout; if inflation yields nothing the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		// Each control is optional in the layout, so lookups are null-checked and listeners
		// attached only to views that exist.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The list view is required: unlike the controls it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		final AndromoActivity activity = this;

		if (accentColor == -1) {
			accentColor = AppInfo.getAppNameId(this);
		}

		// True when a track-info lookup was running at recreation; together with showingTrackInfo
		// it lowers the playlist load's maximum age below.
		boolean isSetFromSavedInstance = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			isSetFromSavedInstance = pendingItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);

			// Puts the saved status text back before the service reconnects and possibly replaces
			// it.
			if (statusText != null)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the launching intent names no track to auto-play.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Creation never requests a start-from-the-top play; only autoPlayTrack can trigger
		// playback from here.
		playFromStart = false;

		// If the manager service is already loading or expanding, no second request is sent; the
		// result comes later through PlaylistManagerReceiver, registered in onStart. A fresh
		// launch still works out whether the playlist is expandable, and a running expansion shows
		// the spinner.
		if (Audioplayer_1583757340_fd157f5c62_PlaylistManager.isLoadingOrExpanding(activity)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(activity, R.array.Audioplayer_1583757340_fd157f5c62_track_types, R.array.Audioplayer_1583757340_fd157f5c62_track_files);

				needRefresh = playlistExpandable;
			}
			if (Audioplayer_1583757340_fd157f5c62_PlaylistManager.isExpanding(activity)) {
				startRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(activity, R.array.Audioplayer_1583757340_fd157f5c62_track_types, R.array.Audioplayer_1583757340_fd157f5c62_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Maximum age handed to the manager: 24*60*60*1000 = 86,400,000 ms, one day. It
				// drops to 0 when a track-info dialog or lookup is being restored.
				long maxAgeMillis = 24*60*60*1000L;
				if (showingTrackInfo || isSetFromSavedInstance) {
					maxAgeMillis = 0L;
				}
				startPlaylistLoad(maxAgeMillis);
			}
			else {
				// Not expandable: the playlist is built right here from the four resource arrays,
				// with the same key and mode settings that expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(activity);
				playlistExpander.playlistKey = "Audioplayer_1583757340_fd157f5c62/playlist_2";
				Playlist.PlaylistExpander resourceExpander =
					playlistExpander.fromResources(activity,
									   R.array.Audioplayer_1583757340_fd157f5c62_track_files,
									   R.array.Audioplayer_1583757340_fd157f5c62_track_titles,
									   R.array.Audioplayer_1583757340_fd157f5c62_track_descriptions,
									   R.array.Audioplayer_1583757340_fd157f5c62_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = resolveShuffleMode();
				resourceExpander.repeatMode = resolveRepeatMode();
				resourceExpander.ownerClassName = activity.getClass().getName();
				playlist = resourceExpander.build();

				refreshPlaylistAdapter();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(activity, (LinearLayout) findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 tells applyThemeColors to derive the colors from the toolbar theme until a swatch
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Entry point for ringtone (1), notification (2) and alarm (3) requests. The type doubles as
	 * the permission request code so onRequestPermissionsResult can map it back; alarm type 3
	 * becomes sound type 4, e.g. request code 3 for track 5 ends in setAsSound(5, 4).
	 */
	private void setSoundWithPermission(int type, int index) {

		// Stored first so both the rationale dialog and the permission result can read the request
		// later.
		this.pendingType = type;
		this.pendingIndex = index;

		if (ContextCompat.checkSelfPermission(this,
											  Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {

			// When the user has denied the permission before, explain first and request only after
			// OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {

								case DialogInterface.BUTTON_POSITIVE: {
									// Reads the field at click time rather than the parameter, so
									// the request code is whatever is pending when the user
									// confirms.
									final int pendingType = Audioplayer_1583757340_fd157f5c62.this.pendingType;

									ActivityCompat.requestPermissions(
										Audioplayer_1583757340_fd157f5c62.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);

									return;
								}

								// Cancel or any other button drops the pending request.
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									Audioplayer_1583757340_fd157f5c62.this.pendingType = -1;
									Audioplayer_1583757340_fd157f5c62.this.pendingIndex = -1;
									return;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Audioplayer_1583757340_fd157f5c62.this.pendingType = -1;
							Audioplayer_1583757340_fd157f5c62.this.pendingIndex = -1;
						}
					});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(
					this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}
		}
		else {
			// Permission already held: act at once with the mapped sound type.
			switch (type) {
				case 1: {
					setAsSound(index, 1);
					break;
				}

				case 2: {
					setAsSound(index, 2);
					break;
				}

				case 3: {
					setAsSound(index, 4);
					break;
				}

				default: {
					break;
				}
			}

			this.pendingType = -1;
			this.pendingIndex = -1;

		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; its LOADED or NOT_LOADED
	 * broadcast is handled by PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.LOAD",
								   null, this, Audioplayer_1583757340_fd157f5c62_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583757340_fd157f5c62_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Builds share text for one track. With a title, non-empty album, artist and year are added in
	 * that order inside brackets, e.g. title "Song", empty album, artist "Band", year "1999" gives
	 * "Song (Band, 1999)", then the URI is appended when shouldShareUri says so. Without a title
	 * only the URI is used. The result is wrapped in the listening_to string even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				String nowPlaying = title;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying = nowPlaying + album;
						if (hasArtist)
							nowPlaying = nowPlaying + ", " + artist;
						if (hasYear)
							nowPlaying = nowPlaying + ", " + year;
					}
					else if (hasArtist) {
						nowPlaying = nowPlaying + artist;
						if (hasYear)
							nowPlaying = nowPlaying + ", " + year;
					}
					else if (hasYear) {
						nowPlaying = nowPlaying + year;
					}
					nowPlaying = nowPlaying + ")";
				}
				if (item.shouldShareUri()) {
					if (nowPlaying.length() > 0)
						nowPlaying = nowPlaying + " ";
					nowPlaying = nowPlaying + item.uri;
				}
				nowPlayingText = nowPlaying;
			}
			else {
				String url = item.uri;
				if (url != null && url.length() > 0)
					nowPlayingText = item.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Callback target for live-stream lookups. It clears the in-flight fields at once, then posts
	 * the UI work to the main thread because it is reached from lookup callbacks.
	 */
	void showTrackInfo(final AudioItem item, final AudioData result) {

		metadataTask = null;
		pendingItem = null;

		if (handler != null)
			handler.post(new Runnable() {
				@Override
				public void run() {

					removeDialog(DIALOG_PROGRESS);

					String trackTitle = item.title;

					String trackRecognized = "";
					// The empty check compares by reference against AudioData.empty().
					if (result != null && result != AudioData.empty()) {
						String newline = System.getProperty("line.separator");
						String artistTitle = result.getSongTitle();
						// The station's song title goes under the track title after a blank line;
						// an empty song title leaves just the track title.
						trackTitle = artistTitle.length() > 0 ? item.title + newline + newline + artistTitle : item.title;
						// Station statistics: online or offline from streamStatus, then current
						// and unique listeners, peak, maximum and bitrate, one per line.
						trackRecognized =
							getString(result.streamStatus != 0 ?
										  R.string.metadata_status_online :
										  R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners
								) +
								newline +
								getString(R.string.metadata_peak_listeners, result.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, result.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
						trackTitle = item.title;

					Audioplayer_1583757340_fd157f5c62.this.trackInfoTitle = trackTitle;
					Audioplayer_1583757340_fd157f5c62.this.trackInfoShoutcast = trackRecognized;
					// Stream results carry no artist, album or year, so those sections are blanked
					// and hidden in the dialog.
					Audioplayer_1583757340_fd157f5c62.this.trackInfoArtist = "";
					Audioplayer_1583757340_fd157f5c62.this.trackInfoAlbum = "";
					Audioplayer_1583757340_fd157f5c62.this.trackInfoYear = "";
					Audioplayer_1583757340_fd157f5c62.this.trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Tints the shuffle button: active color only for SHUFFLE, keeping the current drawable; every
	 * other mode gets the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist and to the service's playlist, persists it
	 * and optionally toasts. Switching to SHUFFLE reorders the lists at once.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String description) {

		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When both fields hold one instance it was already shuffled above; shuffling it
				// again would just reorder it twice.
				if (playlist == null || !audioServicePlaylist.isSameInstance(playlist))
					audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				// commit writes synchronously, so resolveShuffleMode sees the new value on the
				// very next call.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
	 * the plain icon active.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case OFF: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, repeat reaches the service through its setRepeatMode, then the local
	 * playlist, the icon and preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String description) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);

		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (description != null && description.length() > 0)
			showToast(description);
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {

		android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(this);
		alertBuilder.setMessage(message);
		alertBuilder.setPositiveButton(android.R.string.ok, listener);
		alertBuilder.setNegativeButton(android.R.string.cancel, listener);
		alertBuilder.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * Shows exactly one of play or pause: pause only when playback is on and the service plays
	 * this activity's playlist, so playback of another list leaves the play button visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPlayingPauseButton = playing && isPlayingPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPlayingPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPlayingPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true for any non-null URL that differs from lastBadHtml; a null URL yields false.
	 * Live-stream lookups for a URL equal to lastBadHtml skip the network request.
	 */
	volatile String lastBadHtml;
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Forgets the pending track info request.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingItem = null;
	}

	/**
	 * The next showDialog(2) fills the views in onPrepareDialog; they show from the top.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Sends the user to the system screen that grants write-settings to this package, with request
	 * code 50, after OK; onActivityResult resumes the sound request from there. The pending fields
	 * survive only if OK was pressed.
	 */
	private void setWriteSettingsWithPermission(int type, int index) {
		this.pendingType = type;
		this.pendingIndex = index;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {

						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlerel.dev5820.app622781"));
							startActivityForResult(intent, 50);
							return;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							Audioplayer_1583757340_fd157f5c62.this.pendingType = -1;
							Audioplayer_1583757340_fd157f5c62.this.pendingIndex = -1;
							return;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Audioplayer_1583757340_fd157f5c62.this.pendingType = -1;
					Audioplayer_1583757340_fd157f5c62.this.pendingIndex = -1;
				}
			});
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * RecyclerView reports NO_POSITION as -1, so negative positions are dropped.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group id names the action (6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share) and the item id carries the row position, which
	 * onContextItemSelected decodes. Nothing is added for an invalid position.
	 */
	@Override
	public void populateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is offered only on devices with telephony.
			if (showRingtoneMenu && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (showNotificationMenu)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (showAlarmMenu)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (showShareMenu)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Binds both services, registers the three local receivers and redraws the controls; onStop
	 * undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlaybackSource(this);

		// Bind to the service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind twice.
			serviceBinding = true;
			Intent intent = new Intent("com.ixlerel.dev5820.app622781.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; its connection launches the cache sync task.
		cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Receivers are created and registered only if onStop cleared them, so a receiver is never
		// registered twice.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			AudioServiceReceiver receiver = new AudioServiceReceiver();
			audioServiceReceiver = receiver;
			if (audioServiceReceiver != null)
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			SetRingtoneReceiver receiver = new SetRingtoneReceiver();
			setRingtoneReceiver = receiver;
			if (setRingtoneReceiver != null)
				localBroadcast.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			PlaylistManagerReceiver receiver = new PlaylistManagerReceiver();
			playlistManagerReceiver = receiver;
			if (playlistManagerReceiver != null)
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Draws the idle state now if the service is not yet connected; onServiceConnected redraws
		// with real data.
		refreshControls();
	}

	/**
	 * Tears down in a fixed order: persist the playlist, cancel the sync task, unbind, unregister,
	 * then release cached views.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Saves only when the manager is not already saving or expanding, so the two service
		// requests do not overlap.
		if (playlistExpandable && !Audioplayer_1583757340_fd157f5c62_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds also while a bind is still pending, since bindService already registered the
		// connection.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Restores the time view's visibility before releasing views so it is not left hidden
		// after a pause.
		stopBlink();
		// Dropped so the next refreshControls and setTrackTitle look the views up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running metadata lookup so its callback does not open dialogs on a finished
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * A vibrant color of -1 leaves the controls bar background alone; aggregateColor is passed
	 * through, and -1 there makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int aggregateColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(aggregateColor);
	}

	/**
	 * Applies the active and inactive colors to the player controls.
	 *
	 * @param aggregateColor color to use, or -1 to derive it from the toolbar theme
	 */
	private void applyThemeColors(int aggregateColor) {
		if (aggregateColor == -1) {
			int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.wrapTheme(this, toolbarThemeResId));
			}
		} else
			activeColor = aggregateColor;

		// Inactive defaults to the active color and is dimmed from it only when the toolbar theme
		// attribute is set.
		inactiveColor = activeColor;
		int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeResId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start in the inactive tint here; updateShuffleIcon and
		// updateRepeatIcon retint them from the resolved modes once the service connects.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * Before API 23 (M) write-settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Counts a missing TelephonyManager as telephony present; only an explicit PHONE_TYPE_NONE
	 * turns the ringtone options off.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Request 50 returns from the write-settings screen. If the grant now holds, the pending
	 * request re-enters setSoundWithPermission for the storage check; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1)
					setSoundWithPermission(pendingType, pendingIndex);
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1 to 3 are sound types from setSoundWithPermission, mapped to setAsSound types
	 * 1, 2 and 4; a denial or empty result does nothing. Other codes go to the superclass. The
	 * pending fields are cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(Audioplayer_1583757340_fd157f5c62.this.pendingIndex, 1);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(Audioplayer_1583757340_fd157f5c62.this.pendingIndex, 2);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(Audioplayer_1583757340_fd157f5c62.this.pendingIndex, 4);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		this.pendingType = -1;
		this.pendingIndex = -1;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Records the scroll position and a playback snapshot each time the activity leaves the
		// front.
		saveListPosition();

		configRetained = false;
	}

	/**
	 * Coming back from stopped with an expandable playlist, re-reads the manager status: EXPANDED
	 * triggers a new expansion, SAVED reloads the file with the one-day maximum age (86,400,000
	 * ms).
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audioplayer_1583757340_fd157f5c62_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(24*60*60*1000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause clears the flag.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves the dialog and refresh state that onCreate restores. pendingItem is written only while
	 * a lookup runs, so its absence after restore means none was running.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is absent and onCreate uses 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefresh);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * True only when the service is connected, a playlist exists and isSamePlaylist matches it to
	 * the service's list; most control updates and broadcasts are gated on this.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				// Hands the activity's playlist to the service and plays from its current index (0
				// with no playlist), with startPosition reset to 0.
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(
							"com.ixlerel.dev5820.app622781.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0
						);
						intent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
					// When the service plays this playlist the command goes to it; otherwise only
					// the local cursor moves and the list redraws, with nothing played.
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and turns shuffle off.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
					switch (shuffleMode) {
						case SEQUENTIAL: {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										   getString(R.string.audio_shuffle_is_on)
							);
							break;
						}
						case SHUFFLE:
						default: {
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
										   getString(R.string.audio_shuffle_is_off)
							);
							break;
						}
					}
					break;
				}
				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
					Playlist.RepeatMode repeatMode = resolveRepeatMode();
					switch (repeatMode) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
										  getString(R.string.repeating_current_song)
							);
							break;
						}
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
										  getString(R.string.repeating_all_songs)
							);
							break;
						}
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF,
										  getString(R.string.repeat_is_off)
							);
							break;
						}
						default: {
							break;
						}
					}
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Decodes the menus built by populateContextMenu and the adapter: group id names the action,
	 * item id the row position. Item id -1 and unknown groups go to the superclass; every handled
	 * group returns true even when its own checks fail.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Track info: the item waits in pendingItem, and the progress dialog's onPrepareDialog
		// starts the lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_PROGRESS);
				}
			}
			return true;
		}

		switch (groupId) {
			case 1: {
				if (showRingtoneMenu) {
					// Write-settings is checked first; the storage permission is handled inside
					// setSoundWithPermission.
					if (canWriteSettings())
						setSoundWithPermission(1, itemId);
					else
						setWriteSettingsWithPermission(1, itemId);
				}
				break;
			}
			case 2: {
				if (showNotificationMenu) {
					if (canWriteSettings())
						setSoundWithPermission(2, itemId);
					else
						setWriteSettingsWithPermission(2, itemId);
				}
				break;
			}
			case 3: {
				if (showAlarmMenu) {
					if (canWriteSettings())
						setSoundWithPermission(3, itemId);
					else
						setWriteSettingsWithPermission(3, itemId);
				}
				break;
			}
			case 4: {
				if (showShareMenu) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlayingText = buildNowPlayingText(audioItem);
							String shareText = nowPlayingText.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
									: nowPlayingText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null)
						startActivity(intent);
				}
				break;
			}
			case 11: {
				// Download the track and play it when the download is done.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only downloadable, non-live items qualify; others are ignored without a
					// message.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Separate codes from RequestCodes.next() keep the play and load
						// PendingIntents distinct from each other and from earlier ones.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.ixlerel.dev5820.app622781.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_MANAGER_PREFIX",
								Audioplayer_1583757340_fd157f5c62_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.TITLE", title);
						// The play intent also carries the playlist id, the manager's action
						// prefix and a PendingIntent that starts a load of the JSON playlist.
						Intent loadIntent = Audioplayer_1583757340_fd157f5c62_PlaylistManager.createLoadIntent(this,
								"Audioplayer_1583757340_fd157f5c62_playlist.json");
						playIntent.putExtra("com.ixlerel.dev5820.app622781.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service takes the download directly; otherwise a
							// DOWNLOAD intent with the same autoplay PendingIntent starts the
							// service.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Download without autoplay, by intent when the cache service is not bound
						// and by direct call when it is.
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixlerel.dev5820.app622781.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			case 13: {
				// Cancelling needs the bound service; with none bound the choice is ignored.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case 16: {
				// Pause and stop act only on the track the service is currently playing from this
				// playlist; startPosition is reset and persistence turned off first.
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setPersistent(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startPosition = 0;
					audioService.setPersistent(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 18: {
				// Restart: for the current track, seeks to 0 and sets the cached size to 0; for
				// any other track only the cached size is reset, which needs the cache service.
				// The list redraws only if something changed.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startPosition = 0;
						audioService.setPersistent(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: {
				// Deletes the cached copy, directly or by a DELETE intent when the cache service
				// is not bound.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.ixlerel.dev5820.app622781.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlerel.dev5820.app622781.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Keeps share as an always-shown icon when enabled. The refresh item stays only with
	 * needRefresh, and a spinner requested earlier starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the resolved modes; repeat defaults to the off entry
	 * for any mode that is neither ONE_TRACK nor ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
					checkedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Refresh saves the scroll position first so it survives the adapter update, then
			// rebuilds the playlist.
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat choices count as handled only with a playlist; otherwise the superclass
				// gets the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			}
			// Share text comes from the service when it has a prepared track, ignoring the
			// no_track placeholder and adding the URI if shouldShareUri; otherwise from the
			// playlist's current item; with neither, from the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String serviceText = audioService.getNowPlayingText();
					if (serviceText != null && serviceText.length() > 0
							&& !serviceText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, serviceText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shouldShareUri()) {
						if (nowPlayingText.length() > 0)
							nowPlayingText = nowPlayingText + " ";
						nowPlayingText = nowPlayingText + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlayingText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, accentColor))
						: nowPlayingText;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// handled stays false so the superclass also sees the shuffle choice.
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop: {
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				handled = true;
				break;
			}
			default: {
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart and
	 * unregistered in onStop.
	 */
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
	 * Connects the activity to the playback service and reconciles the two playlists.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Redraws the controls first; they need audioService, which has just been set.
			refreshControls();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					// A paused session of this playlist resumes the blinking time text.
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkHelper != null)
							blinkHelper.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks takes the activity's playlist.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setPersistent(false);
				}
				else {
					// If the service plays the same playlist, the activity adopts the service's
					// instance so both share index and state, and the adapter is pointed at it.
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setPersistent(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}

				// An auto-play track wins over playFromStart; both are cleared after one use.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFromStart = false;
				}
				else if (playFromStart)
					playTrack(0);
				playFromStart = false;

			}

			updateShuffleIcon(resolveShuffleMode());
			updateRepeatIcon(resolveRepeatMode());
		}

		// Called when the connection with the service is lost
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Called when the connection is made.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// On connect selects the cache file and prefetches this player's cache, then starts a
			// fresh CacheSyncTask that reads through the same service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.prefetchCache("Audioplayer_1583757340_fd157f5c62_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audioplayer_1583757340_fd157f5c62.this;
			cacheSyncTask.execute();
		}

		// Called when the connection with the service is lost
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Marks the cache unbound so onStop skips unbindService.
			cacheBound = false;
			cacheBinding = null;
		}
	};

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Turns playback broadcasts into UI updates; every broadcast is ignored while the service
	 * plays some other playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			AudioService.PlaybackState playbackState;

			if (!isPlayingPlaylist())
				return;

			if ("com.ixlerel.dev5820.app622781.broadcast.STATE_CHANGED".equals(action)) {
				// valueOf needs the STATE extra to name an exact PlaybackState constant.
				playbackState = AudioService.PlaybackState.valueOf(
					intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.STATE"));
				intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.PLAYER_TYPE", 0);

				switch (playbackState) {
					// Preparing shows the new title, the pause button and a zeroed seek bar;
					// Playing refreshes everything so the polling loop restarts; Paused starts the
					// blink; Stopped zeroes the progress.
					case Preparing: {
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						refreshControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					}
					case Stopped: {
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked unless it already shows the no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}
					default: {
						break;
					}
				}

				// Redraws the list so rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.ixlerel.dev5820.app622781.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					// Defaults to 0 when the broadcast has no position.
					int position = intent.getIntExtra("com.ixlerel.dev5820.app622781.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				}

			} else if ("com.ixlerel.dev5820.app622781.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while stopped, other text is
				// blanked unless the title currently shows the placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev5820.app622781.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlerel.dev5820.app622781.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Finds the seek bar if onStop released it, then zeroes bar and time text.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Stores the text in statusText before touching the view, so it is saved and restored even
	 * while the view is missing.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(trackTitle);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(time);
	}

	/**
	 * Rebuilds the seek bar and controls from the service. With this playlist playing, the bar is
	 * enabled, sized to the duration, set to the position, and polling starts if playing;
	 * otherwise everything resets to the idle state with the no_track title. Without a seek bar in
	 * the layout nothing is done.
	 */
	private void refreshControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
		if (audioService != null && isPlayingPlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Keeps a status such as an error message; the service text replaces it only when
				// no title view is cached yet, nothing is stored, or the placeholder shows.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormat.format(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				// A duration of -1 shows as 0:00.
				if (duration != -1)
					setTotalTime(TimeFormat.format(duration));
				else
					setTotalTime("0:00");
				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000L);
			} else {
				seekBar.setProgress(0);
			}

			// A new listener on each refresh replaces the old one; only user drags seek, and only
			// while this playlist plays.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
												   @Override
												   public void onStartTrackingTouch(SeekBar seekBar) {
												   }

												   @Override
												   public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
													   if (fromUser) {
														   if (audioService != null) {
															   if (isPlayingPlaylist()) {
																   audioService.seekTo(progress);
															   }
															   setCurrentTime(TimeFormat.format(progress));
														   }
													   }
												   }

												   @Override
												   public void onStopTrackingTouch(SeekBar seekBar) {
												   }
											   }
			);

			updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			// Idle state: disables the bar, zeroes both times, shows play and the no_track title,
			// and redraws the list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Plays the row at posn. The playlist cursor moves first; the adapter must return an item for
	 * posn or nothing else happens. Without a connected service only the cursor moves.
	 */
	private void playTrack(int posn) {
		if (playlist != null)
			playlist.setCurrentIndex(posn);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(posn) : null;
		if (item == null)
			return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setPersistent(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlerel.dev5820.app622781.extra.TRACK_INDEX", posn);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			trackTitleView = null;
			// If the binding was lost, rebinds with the play intent; otherwise redraws at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshControls();
			}
		}
	}

	/**
	 * Saved preference first. getSavedShuffleMode returns SEQUENTIAL by default whenever
	 * preferences exist, so the playlist and service fallbacks run only when getPrefs returns
	 * null.
	 */
	private Playlist.ShuffleMode resolveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same order as resolveShuffleMode, with OFF as both the stored default and the last fallback.
	 */
	private Playlist.RepeatMode resolveRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Named file shared by the shuffle and repeat modes; the list position uses getPreferences, a
	 * separate file per activity class.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlerel.dev5820.app622781.AudioActivity",
									Context.MODE_PRIVATE);
	}

	/**
	 * valueOf throws if the stored string is not a constant name; values written by setShuffleMode
	 * come from mode.name().
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString(
				"PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name()
			));
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPref = getPrefs();
		if (sharedPref != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString(
				"REPEAT_MODE",
				Playlist.RepeatMode.OFF.name()
			));
		}
		return repeatMode;
	}

	/**
	 * Accepts setAsSound types 1, 2 and 4 only; the menu's alarm type 3 must be mapped to 4 first
	 * or this throws.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
			case 1: {
				resId = R.string.ringtone;
				break;
			}
			case 2: {
				resId = R.string.notification_sound;
				break;
			}
			case 4: {
				resId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(resId);
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
		return mounted;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid item, a non-live item and, for
	 * ringtones, telephony, toasting the reason at the first failure. Otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type; its outcome comes back by broadcast.
	 */
	private void setAsSound(int index, int type) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(Audioplayer_1583757340_fd157f5c62.this,
						   getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
						   Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(Audioplayer_1583757340_fd157f5c62.this,
								   getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								   Toast.LENGTH_LONG)
						.show();
					return;
				}

				if (!hasTelephony() && type == 1) {
					Toast.makeText(Audioplayer_1583757340_fd157f5c62.this,
								   R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG)
						.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlerel.dev5820.app622781.SetRingtoneService.RINGTONE_TYPE", type);

				startService(intent);
			} else {
				Toast.makeText(Audioplayer_1583757340_fd157f5c62.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			}
		}
		else {
			Toast.makeText(Audioplayer_1583757340_fd157f5c62.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
				.show();
		}
	}

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Hands the playlist to the manager through its static last-playlist slot before starting the
	 * SAVE request, so the list is in place when the service runs.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.SAVE",
								   null, this, Audioplayer_1583757340_fd157f5c62_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583757340_fd157f5c62_playlist.json");

		Audioplayer_1583757340_fd157f5c62_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Handles the manager service's results: loaded and expanded playlists replace the activity's
	 * list while keeping the user's modes and the service's current track.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		// Keeps the service's current track when it is already playing the given playlist.
		private void adoptPlaylist(Playlist playlist) {
			// Callers have already stored the new list in the activity's field, so the isEqualTo
			// test below compares the service's list with it.
			if (audioService != null && playlist != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null) {
					Playlist.ensureInitialized();
					if (!serviceList.isEqualTo((Object) Audioplayer_1583757340_fd157f5c62.this.playlist)) {
						// A service playing another playlist is left untouched.
						if (!serviceList.isSamePlaylist(playlist))
							return;

						// When the service list has no index, or its item there is not the
						// service's current item, that item is searched in the new list, first as
						// an item and then by URI; e.g. index 3 holding a different track leads to
						// a search, and the result is applied only if isValidIndex accepts it.
						int index = serviceList.getCurrentIndex();
						if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
							AudioItem item = audioService.getCurrentItem();
							if (item != null) {
								index = playlist.indexOf(item);
								if (index == -1) {
									index = playlist.indexOfUri(item.uri);
								}
							} else
								index = -1;
						}

						if (playlist.isValidIndex(index)) {
							playlist.setCurrentIndex(index);
						}
					}
					playlist.playbackState = audioService.getState();
				}

				// The new list goes to the service even when the service had none.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when a connected
				// service has no list or plays the one being replaced.
				boolean isPlaylistLoaded = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				// Modes are resolved first so a loaded file does not override the user's shuffle
				// and repeat choices.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1583757340_fd157f5c62_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					// Writes the loaded list back to the file at once.
					savePlaylist();

					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshControls();

					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkHelper != null)
									blinkHelper.start();
							}
						}
					}
				}

			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist: build it again from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as LOADED, but without saving here, since the expand request asked the
				// manager to save, and the spinner stops.
				boolean isPlaylistLoaded = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist));

				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				Playlist loadedPlaylist = Audioplayer_1583757340_fd157f5c62_PlaylistManager.getLastPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					adoptPlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(resolveShuffleMode());
					updateRepeatIcon(resolveRepeatMode());

					if (isPlaylistLoaded) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshProgress();

			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// nothing to do here
			} else if ("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING needs action, stopping the spinner; valueOf expects an
				// exact PlaylistStatus name.
				String status = intent.getStringExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}

				}
			}
		}
	}

	/**
	 * Stops the timer and makes the time visible; does nothing until setCurrentTime has found the
	 * view.
	 */
	private void stopBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the refresh item's view for the progress layout.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			// The menu is not created yet; start once it is.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred spinner request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to expand the playlist from the four resource arrays and save it
	 * afterwards. A bare playlist with the shared key and the current modes is placed in the
	 * static slot before the request starts.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlerel.dev5820.app622781.Audioplayer_1583757340_fd157f5c62.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audioplayer_1583757340_fd157f5c62_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.playlistKey = "Audioplayer_1583757340_fd157f5c62/playlist_2";
		playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistExpander.shuffleMode = resolveShuffleMode();
		playlistExpander.repeatMode = resolveRepeatMode();
		playlistExpander.ownerClassName = this.getClass().getName();
		Audioplayer_1583757340_fd157f5c62_PlaylistManager.setLastPlaylist(playlistExpander.build());
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1583757340_fd157f5c62_track_files);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1583757340_fd157f5c62_track_titles);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1583757340_fd157f5c62_track_descriptions);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1583757340_fd157f5c62_track_types);
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.FILENAME", "Audioplayer_1583757340_fd157f5c62_playlist.json");
		intent.putExtra("com.ixlerel.dev5820.app622781.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping the list
	 * afterwards, then restores the scroll. A pending auto-play or play-from-start runs only when
	 * the service is stopped, or paused on a different playlist, so an active session is not
	 * interrupted; e.g. a paused session of this same list is left alone.
	 */
	private void refreshPlaylistAdapter() {

		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1583757340_fd157f5c62));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylistLoaded)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFromStart = false;
			}
			else if (playFromStart) {
				boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !isPlaylistLoaded)) {
					playTrack(0);
				}
				playFromStart = false;
			}
		}
	}

	/**
	 * Scrolls to the saved first row, 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		if (sharedPref != null) {
			int lastFirstVisiblePosition = sharedPref.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastFirstVisiblePosition);
		}
	}

	/**
	 * Saves the first fully visible row, 0 when none is, plus the playlist's playback state and
	 * current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			if (sharedPref != null) {
				SharedPreferences.Editor editor = sharedPref.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Managed dialog ids; onCreateDialog builds each once and onPrepareDialog refreshes it on
	 * every showDialog.
	 */
	protected static final int DIALOG_TRACK_INFO = 2;
	protected static final int DIALOG_PROGRESS = 3;

	/**
	 * Track whose info is being fetched; saved as a parcelable and restored in onCreate.
	 */
	private AudioItem pendingItem;
	/**
	 * Running lookup; cancelled in onDestroy and when the progress dialog is cancelled.
	 */
	private TrackInfoLoader metadataTask;
	/**
	 * Content view of the track-info dialog, inflated once and reused by onPrepareDialog and by
	 * the scroll save.
	 */
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// OK and cancel both clear showingTrackInfo so a later restore
								// does not treat the dialog as open.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}
			case DIALOG_PROGRESS: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
																  @Override
																  public void onCancel(DialogInterface dialog) {
																	  // Cancelling stops the running lookup and discards
																	  // the dialog so the next request builds a fresh one.
																	  if (metadataTask != null) {
																		  metadataTask.cancel(true);
																		  metadataTask = null;
																		  pendingItem = null;

																		  removeDialog(DIALOG_PROGRESS);
																	  }
																  }
															  }
				);
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Each section has a heading, a divider line and a text, all shown for a non-empty
				// value and hidden otherwise. The title text is always set, with a placeholder
				// when empty.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View line = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					line = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					line = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					line = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					line = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (divider != null)
							divider.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is restored in a post, after the dialog has laid out the
							// new text, so the offset applies to the final height.
							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								final ScrollView scroll = scrollView;
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (line != null)
							line.setVisibility(View.GONE);
						if (divider != null)
							divider.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case DIALOG_PROGRESS: {
				// Starts the lookup for pendingItem each time the progress dialog is prepared;
				// each finished branch removes it and shows the track-info dialog.
				if (pendingItem != null) {
					// Live streams ask DataSource for station statistics, unless the URL equals
					// lastBadHtml, in which case an empty result is shown right away.
					if (pendingItem.type.isLiveStream()) {

						if (isNewBadHtml(pendingItem.uri)) {
							final AudioItem item = pendingItem;
							pendingItem = item;
							DataSource.DataCallback listener =
								new DataSource.DataCallback() {
									@Override
									public void onDataLoaded(AudioData metadata) {
										showTrackInfo(item, metadata);
									}

									@Override
									public void onError(String message, int code) {
										showTrackInfo(item, AudioData.empty());
									}
								};
							DataSource task = new DataSource(listener);
							metadataTask = task;
							task.execute(new String[]{ item.uri });
						}
						else {
							showTrackInfo(pendingItem, AudioData.empty());
						}
					}
					else {
						final AudioItem item = pendingItem;
						pendingItem = item;

						// For files, the tag callback fills title, artist, album, year and
						// description, falling back to the item title or, when that is empty, the
						// URI.
						TrackInfoCallback listener =
							new TrackInfoCallback() {
								@Override
								public void onTrackInfo(final TrackInfo trackInfo) {
									pendingItem = null;
									metadataTask = null;

									if (handler != null)
										handler.post(new Runnable() {
											@Override
											public void run() {

												removeDialog(DIALOG_PROGRESS);

												String trackTitle = item.title;
												if (trackTitle == null || trackTitle.length() == 0)
													trackTitle = item.uri;
												String trackArtist = "";
												String trackAlbum = "";
												String trackYear = "";
												String trackDescription = "";
												if (trackInfo != null) {
													if (trackInfo.title != null && trackInfo.title.length() > 0)
														trackTitle = trackInfo.title;
													if (trackInfo.album != null && trackInfo.album.length() > 0)
														trackAlbum = trackInfo.album;
													if (trackInfo.artist != null && trackInfo.artist.length() > 0)
														trackArtist = trackInfo.artist;
													if (trackInfo.year != null && trackInfo.year.length() > 0) {
														trackYear = trackInfo.year;
														// A year of "0" counts as missing.
														if (trackYear.equals("0"))
															trackYear = "";
													}
													// A description equal to the year is dropped so the
													// same value is not shown twice.
													if (trackInfo.description != null && trackInfo.description.length() > 0
															&& !trackInfo.description.equals(trackYear))
														trackDescription = trackInfo.description;
												}

												Audioplayer_1583757340_fd157f5c62.this.trackInfoTitle = trackTitle;
												Audioplayer_1583757340_fd157f5c62.this.trackInfoShoutcast = "";
												Audioplayer_1583757340_fd157f5c62.this.trackInfoArtist = trackArtist;
												Audioplayer_1583757340_fd157f5c62.this.trackInfoAlbum = trackAlbum;
												Audioplayer_1583757340_fd157f5c62.this.trackInfoYear = trackYear;
												Audioplayer_1583757340_fd157f5c62.this.trackInfoDescription = trackDescription;
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
								}

								// On failure only the title, or the URI when untitled, is shown.
								public void onTrackInfoError(Exception exception) {
									metadataTask = null;

									if (handler != null)
										handler.post(new Runnable() {
											@Override
											public void run() {

												removeDialog(DIALOG_PROGRESS);

												String trackTitle = item.title;
												if (trackTitle == null || trackTitle.length() == 0)
													trackTitle = item.uri;

												Audioplayer_1583757340_fd157f5c62.this.trackInfoTitle = trackTitle;
												Audioplayer_1583757340_fd157f5c62.this.trackInfoShoutcast = "";
												Audioplayer_1583757340_fd157f5c62.this.trackInfoArtist = "";
												Audioplayer_1583757340_fd157f5c62.this.trackInfoAlbum = "";
												Audioplayer_1583757340_fd157f5c62.this.trackInfoYear = "";
												Audioplayer_1583757340_fd157f5c62.this.trackInfoDescription = "";
												trackInfoScrollY = 0;

												showingTrackInfo = true;
												showDialog(DIALOG_TRACK_INFO);
											}
										});
								}
							};
						// Bundled assets are opened under the playlist folder when one is set,
						// e.g. folder "audio" and URI "a.mp3" give "audio/a.mp3"; other items are
						// read remotely by URI.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(listener);
							metadataTask = task;

							try {
								String url = item.uri;
								String audioFolder = playlist != null ? playlist.folder : null;
								String assetPath = audioFolder != null && !"".equals(audioFolder)
										? audioFolder + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
							} catch (IOException exception) {
								exception.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
									handler.post(new Runnable() {
										@Override
										public void run() {

											removeDialog(DIALOG_PROGRESS);

											String trackTitle = item.title;
											if (trackTitle == null || trackTitle.length() == 0)
												trackTitle = item.uri;

											Audioplayer_1583757340_fd157f5c62.this.trackInfoTitle = trackTitle;
											Audioplayer_1583757340_fd157f5c62.this.trackInfoShoutcast = "";
											Audioplayer_1583757340_fd157f5c62.this.trackInfoArtist = "";
											Audioplayer_1583757340_fd157f5c62.this.trackInfoAlbum = "";
											Audioplayer_1583757340_fd157f5c62.this.trackInfoYear = "";
											Audioplayer_1583757340_fd157f5c62.this.trackInfoDescription = "";
											trackInfoScrollY = 0;

											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
							}
						}
						else {
							RemoteMetadataTask task = new RemoteMetadataTask(listener);
							metadataTask = task;
							task.execute(new String[]{ item.uri });
						}
					}
				}
				else if (handler != null) {
					// No item pending: show an empty dialog rather than leave the progress dialog
					// open.
					handler.post(new Runnable() {
						@Override
						public void run() {

							removeDialog(DIALOG_PROGRESS);

							Audioplayer_1583757340_fd157f5c62.this.trackInfoTitle = "";
							Audioplayer_1583757340_fd157f5c62.this.trackInfoShoutcast = "";
							Audioplayer_1583757340_fd157f5c62.this.trackInfoArtist = "";
							Audioplayer_1583757340_fd157f5c62.this.trackInfoAlbum = "";
							Audioplayer_1583757340_fd157f5c62.this.trackInfoYear = "";
							Audioplayer_1583757340_fd157f5c62.this.trackInfoDescription = "";
							trackInfoScrollY = 0;

							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}
					});
				}
				break;
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's records with files on disk and with playback off the main
	 * thread, returning whether anything changed; onPostExecute then redraws the list. It reads
	 * the activity's fields directly, so activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audioplayer_1583757340_fd157f5c62 activity;

		@Override
		protected Object doInBackground(Object... objects) {
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Queued downloads are started only when ConnectionChecker allows downloading.
				boolean queued = ConnectionChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playingPlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentTrack is only acted on together with playingPlaylist, so the empty
					// item used for another list never marks a row as current.
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean currentTrack = item.isSameTrack(currentItem);
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A cached flag whose file is gone is cleared; a DOWNLOADED item
								// not yet flagged is flagged if its file exists, otherwise reset
								// to NONE.
								if (cacheItem.cached) {
									boolean fileExists = activity.audioCacheService != null
										&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(cacheItem.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheItem.fileName).exists();
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								if (queued && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playingPlaylist || !currentTrack) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// The current track is marked STREAMING, PLAYING or PAUSED to match
							// the service.
							if (playingPlaylist && currentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the file checks run.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.containsItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.cached) {
									boolean fileExists = activity.audioCacheService != null
											&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(cacheItem.fileName).exists();
									if (!fileExists) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else {
									CacheItem.CacheState cacheState = cacheItem.state;
									if (cacheState == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = activity.audioCacheService != null
												&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
												&& new File(cacheItem.fileName).exists();
										if (fileExists) {
											activity.audioCacheService.setItemFlag(url, true);
										} else {
											activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean changed = (Boolean) result;
			// Redraws only if the task was not cancelled and something changed.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Created on each cache connect and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

}
