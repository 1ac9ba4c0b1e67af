/*
 * Shows a podcast playlist in a RecyclerView and controls its playback through a bound
 * AudioService, while AudioCacheService keeps per-track download and resume state. The playlist is
 * either built at once from resource arrays or requested from the playlist manager service. The
 * manager's load, expand and save replies arrive as local broadcasts, and PlaylistManagerReceiver
 * then installs the new list, hands it to the audio service and refreshes the rows. onStart binds
 * both services and registers four receivers; onStop saves the playlist and cache and undoes every
 * binding and registration, so the two stay paired. CacheSyncTask reconciles cache entries with
 * files on disk and with the track the service is playing, while buttons, the options menu and row
 * context menus send play, pause, stop, download, delete, rewind, share, track-info and
 * set-as-sound requests.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener for the transport buttons, as its adapter's episode-click
 * listener and as the builder of each row's context menu; refreshList passes this activity to the
 * PlaylistAdapter for all three roles.
 */
public class Podcast28108 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.ContextMenuCreator
{
	/**
	 * Static, so its value is shared by every instance of this activity. While it is false, the
	 * row context menu leaves out the download and download-and-play entries, even for remote,
	 * uncached items.
	 */
	private static boolean downloadActionsEnabled;

	// Parent class names
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString( R.string.Podcast28108_activity_title );
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * A swatch color of -1 means no swatch was found, so the toolbar keeps whatever color it
	 * already had.
	 */
	@Override
	protected void onToolbarSwatchReady( int swatchColor, int swatchTextColor )
	{
		if ( swatchColor != -1 )
		{
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView( R.layout.audio_main );
	}

	/**
	 * Lower-cases the type label and appends a suffix, giving "podcast_event".
	 */
	private static String eventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Starts at -1 so onCreate can tell it has not been filled yet. It then holds the value from
	 * ResourceLookup.getAppNameId, which both share paths hand back to ResourceLookup.getAppName
	 * for the fallback share text.
	 */
	int themeColor = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Remember which sound-setting group and which row started a permission or write-settings
	 * round trip, because the answer arrives later in onRequestPermissionsResult or
	 * onActivityResult. Both use -1 for nothing pending and are reset to -1 after every outcome,
	 * whether granted, refused or cancelled.
	 */
	private int pendingGroup = -1;
	private int pendingItemId = -1;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * When true, the first track is played once the service and playlist are both ready;
	 * refreshList or onServiceConnected clears it after that attempt.
	 */
	private boolean autoStartPending;
	/**
	 * Row index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * once: whichever of refreshList (which needs a bound service) or onServiceConnected reaches
	 * it first makes the play attempt and resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * True when the track resources need the playlist manager service to load or expand them,
	 * false when onCreate can build the playlist straight from resource arrays. It is saved in
	 * instance state and restored in onCreate.
	 */
	private boolean playlistExpandable;
	private Playlist playlist;
	private AdapterDataSource cacheSource;
	private boolean retainingInstance;
	/**
	 * Switches for the share action in the options menu and for the share, alarm, notification and
	 * ringtone handling in the row context menu; each starts false.
	 */
	private boolean shareMenuEnabled = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;
	/**
	 * Records that a refresh spinner was asked for while refreshMenuItem was still null, so
	 * onCreateOptionsMenu can show it once the item exists. It is saved with the instance state
	 * for the same reason.
	 */
	private boolean progressActive;
	/**
	 * The toolbar refresh item, found in onCreateOptionsMenu. It stays null before the menu is
	 * built and after needRefreshAction removes the item, and showRefreshing and hideRefreshing
	 * both check for that.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Whether the toolbar keeps its refresh item. onCreate sets it from playlistExpandable, so a
	 * playlist built from resources shows no refresh action.
	 */
	private boolean needRefreshAction;
	private int toolbarColor;

	/**
	 * serviceBound tracks a live connection, while serviceBindRequested tracks a bindService call
	 * that may not have connected yet. onStart binds only when both are false, and onStop unbinds
	 * when either is true, so a bind that never connected is still released.
	 */
	private boolean serviceBound = false;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private int unsetValueA = -0x20000001;
	private int unsetValueB = -0x20000001;
	private boolean serviceBindRequested = false;
	private boolean labelVisible = false;
	/**
	 * Created when the framework constructs the activity on the main thread, so Runnables posted
	 * to it from task callbacks run on the UI thread, where dialogs and views may be changed.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * The newest cache reconciliation task; startCacheSync replaces it and onStop cancels it.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * One Toast is kept and its text is replaced, so repeated repeat-mode taps update a single
	 * message instead of queuing several.
	 */
	private Toast toast = null;

	/**
	 * Wraps the play intent in a PendingIntent aimed at the audio service. PendingIntents that
	 * differ only in extras count as the same, and with flags 0 an existing match keeps its old
	 * extras. Each caller therefore passes a fresh request code (onContextItemSelected uses
	 * RequestCodes.next()), so one track's play request does not reuse another's.
	 */
	static PendingIntent buildPlayPendingIntent( Context context, Playlist playlist, int trackIndex,
			String title, int requestCode )
	{
		Intent playIntent = buildPlayIntent( context, playlist, trackIndex, title );
		return PendingIntent.getService( context, requestCode, playIntent, 0 );
	}

	/**
	 * Builds a PLAY intent for AudioService that carries the track index, player type 2 and the
	 * manager's action prefix, plus the playlist id and title when present; an empty title is left
	 * out. It also embeds a PendingIntent for the playlist manager's load intent on the saved JSON
	 * file, so whoever fires the play intent also has a way to load that playlist.
	 */
	private static Intent buildPlayIntent( Context context, Playlist playlist, int trackIndex,
			String title )
	{
		Intent playIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.PLAY", null, context,
				AudioService.class );
		playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", trackIndex );
		playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2 );
		if ( playlist != null )
		{
			playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_ID", playlist.id );
		}
		String playlistPrefix = Podcast28108_PlaylistManager.getActionPrefix();
		playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_MANAGER_PREFIX", playlistPrefix );
		if ( ( title != null ) && !title.isEmpty() )
		{
			playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.TITLE", title );
		}
		// Add an intent that can load the playlist
		Intent loadIntent = Podcast28108_PlaylistManager.buildLoadIntent( context,
				"Podcast28108_playlist.json" );
		// The nested PendingIntent takes its own code from RequestCodes.next(), so it does not
		// collide with the outer play PendingIntent.
		PendingIntent loadPendingIntent = PendingIntent.getService( context,
				RequestCodes.next(), loadIntent, 0 );
		playIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );
		return playIntent;
	}

	/**
	 * Builds share text for one item, wrapped in the listening_to string. A titled item gives the
	 * title, then an optional parenthesised list of album, artist and formatted date joined by
	 * commas, then a space and the uri. For example, title "Intro", no album, artist "Choir" and
	 * no date give "Intro (Choir) " followed by the uri. A null item, or one with neither title
	 * nor uri, leaves an empty description inside the wrapper.
	 */
	private String describeTrack( AudioItem audioItem )
	{
		String description = "";
		if ( audioItem != null )
		{
			description = audioItem.title;
			// An untitled item gets no parenthesised part at all; its uri alone, or nothing,
			// stands in for the description.
			if ( ( description == null ) || ( description.length() <= 0 ) )
			{
				String download_url = audioItem.uri;
				if ( ( download_url != null ) && ( download_url.length() > 0 ) )
				{
					description = audioItem.uri;
				}
				else
				{
					description = "";
				}
			}
			else
			{
				// Prepare to append album, artist and/or year in parentheses
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotDate = date != null && date.length() > 0;
				// Present fields are appended in the order album, artist, date, with a comma only
				// between fields that are present. The date is parsed by DateParser and formatted
				// by DateUtils as an abbreviated date.
				if ( gotAlbum || gotArtist || gotDate )
				{
					description += " (";
					if ( gotAlbum )
					{
						description += album;
						if ( gotArtist )
						{
							description += ", " + artist;
						}
						if ( gotDate )
						{
							Date useDate = DateParser.parse( date );
							description += ", "
									+ DateUtils.formatDateTime( this, useDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if ( gotArtist )
					{
						description += artist;
						if ( gotDate )
						{
							Date useDate = DateParser.parse( date );
							description += ", "
									+ DateUtils.formatDateTime( this, useDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if ( gotDate )
					{
						Date useDate = DateParser.parse( date );
						description += DateUtils.formatDateTime( this, useDate.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
					}
					description += ")";
				}

				// Append the track location
				if ( description.length() > 0 )
				{
					description += " ";
				}
				description += audioItem.uri;

			}
		}
		String retval = getString( R.string.listening_to, description );
		return retval;
	}

	/**
	 * The request codes are the context-menu group numbers passed in
	 * requestStoragePermissionThenSave: 1, 2 and 3. They map to sound types 1, 2 and 4, which are
	 * the values of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM and the
	 * values soundTypeName expects. A refusal or an empty result array just drops the request.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch ( requestCode )
		{
			case 1:
				if ( ( grantResults.length > 0 )
						&& ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
				{
					setAsSound( pendingItemId, 1 );
				}
			break;
			case 2:
				if ( ( grantResults.length > 0 )
						&& ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
				{
					setAsSound( pendingItemId, 2 );
				}
			break;
			case 3:
				if ( ( grantResults.length > 0 )
						&& ( grantResults[0] == PackageManager.PERMISSION_GRANTED ) )
				{
					setAsSound( pendingItemId, 4 );
				}
			break;
			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
		// Pending state is cleared after any result, including codes handed to the base class, so
		// a later request cannot pick up a stale row index.
		pendingGroup = -1;
		pendingItemId = -1;
	}

	/**
	 * Last step before a sound is set. If WRITE_EXTERNAL_STORAGE is already granted, it calls
	 * setAsSound at once with the RingtoneManager type for the group (1 ringtone, 2 notification,
	 * 3 alarm). Otherwise it asks for the permission, first through an explanation dialog when the
	 * system says a rationale should be shown, and the answer resumes in
	 * onRequestPermissionsResult. With permission granted, a group outside 1 to 3 does nothing
	 * except clear the pending state.
	 */
	private void requestStoragePermissionThenSave( final int group, final int itemId )
	{
		pendingGroup = group;
		pendingItemId = itemId;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
			{
				// Inform user why the permission is needed
				String message = getString( R.string.file_save_permission_request );
				showPermissionDialog( message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						switch ( which )
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored group doubles as the request code, which is how
								// onRequestPermissionsResult knows which sound type to set.
								ActivityCompat.requestPermissions( Podcast28108.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingGroup );
							break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingGroup = -1;
								pendingItemId = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						pendingGroup = -1;
						pendingItemId = -1;
					}
				} );
			}
			else
			{
				// Show the standard system permission dialog
				ActivityCompat.requestPermissions( this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, group );
			}
		}
		else
		{
			// Permission already granted
			switch ( group )
			{
				case 1:
					setAsSound( itemId, RingtoneManager.TYPE_RINGTONE );
				break;
				case 2:
					setAsSound( itemId, RingtoneManager.TYPE_NOTIFICATION );
				break;
				case 3:
					setAsSound( itemId, RingtoneManager.TYPE_ALARM );
				break;
			}
			pendingGroup = -1;
			pendingItemId = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis
	 * through as MAX_AGE_MILLISECS. The answer comes back to PlaylistManagerReceiver as
	 * PLAYLIST_LOADED, which installs the list, or as PLAYLIST_NOT_LOADED, which falls back to
	 * expandPlaylist.
	 */
	private void requestPlaylistLoad( long maxAgeMillis )
	{
		Intent loadIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.action.LOAD",
				null, this, Podcast28108_PlaylistManager.class );
		loadIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
				"Podcast28108_playlist.json" );
		loadIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis );
		startService( loadIntent );
	}

	/**
	 * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog reads them for
	 * dialog 2, and they go through the instance state so the dialog can be redrawn with the same
	 * text and scroll offset after recreation.
	 */
	boolean showingTrackInfo;
	View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched for dialog 3. It is saved as a Parcelable, and
	 * onCreate treats a restored value as a pending fetch when it chooses the playlist load age.
	 */
	AudioItem pendingTrack;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The running details task, kept so onDestroy and the progress dialog's cancel handler can
	 * stop it with cancel(true).
	 */
	TrackInfoTask trackInfoTaskRef;
	volatile String lastBadHtml;

	/**
	 * Takes fetched details and, on the main thread, replaces the progress dialog (3) with the
	 * details dialog (2). With real metadata, the title gets two line separators and the current
	 * song title appended when there is one. The stream text then lists status, current and unique
	 * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always set
	 * empty here, so onPrepareDialog hides those sections.
	 */
	void showTrackInfo( final AudioItem item, final StreamMetadata metadata )
	{
		trackInfoTaskRef = null;
		pendingTrack = null;
		if ( mainHandler != null )
		{
			mainHandler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( 3 );
					String shoutcast = "";

					// StreamMetadata.empty() marks a lookup with no data. In that case only the
					// item title is shown.
					if ( ( metadata != null ) && ( metadata != StreamMetadata.empty() ) )
					{
						// Uses the platform line separator for the breaks in the title and
						// statistics text.
						String lineEndStr = System.getProperty( "line.separator" );
						if ( metadata.getSongTitle().length() > 0 )
						{
							trackInfoTitle = item.title + lineEndStr + lineEndStr + metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// Any nonzero status reads as online; zero reads as offline.
						int rStatus = metadata.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						shoutcast = getString( rStatus ) + lineEndStr;
						shoutcast += getString( R.string.metadata_current_listeners,
								metadata.currentListeners, metadata.uniqueListeners )
								+ lineEndStr;
						shoutcast += getString( R.string.metadata_peak_listeners, metadata.peakListeners )
								+ lineEndStr;
						shoutcast += getString( R.string.metadata_max_listeners, metadata.maxListeners )
								+ lineEndStr;
						shoutcast += getString( R.string.metadata_bitrate, metadata.bitrate );
					}
					else
					{
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					String artist = "";
					String album = "";
					String year = "";
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog( 2 );
					isNewHtml( item.uri );
				}
			} );
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissal by
	 * back or an outside touch goes to cancelListener instead.
	 */
	private void showPermissionDialog( String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener )
	{
		new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message )
				.setPositiveButton( android.R.string.ok, listener )
				.setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
	}

	/**
	 * False for a null url or for one equal to lastBadHtml. onPrepareDialog uses a false result to
	 * skip the network fetch for a live stream and show the dialog with empty metadata.
	 */
	private boolean isNewHtml( String url )
	{
		return ( url != null ) && !url.equals( lastBadHtml );
	}

	/**
	 * Stores the text before touching the view, so onSaveInstanceState keeps it even when the
	 * title view cannot be found. The view lookup is cached, and playTrack and onStop drop it
	 * again.
	 */
	private void showStatusText( String text )
	{
		statusText = text;
		if ( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if ( trackTitleView != null )
		{
			trackTitleView.setText( text );
		}
	}

	/**
	 * Last status or error line shown in the track title view; onCreate restores it.
	 */
	private String statusText;

	/**
	 * First step when the app may not write system settings: it explains why and, on OK, opens the
	 * system screen that grants this for the package, using request code 50. onActivityResult then
	 * checks canWriteSettings and, if access was granted, continues to the storage permission step
	 * with the stored group and row. Negative, other buttons and cancel all clear the pending
	 * state.
	 */
	private void requestWriteSettingsThenSave( final int group, final int itemId )
	{
		pendingGroup = group;
		pendingItemId = itemId;
		String message = getString( R.string.write_settings_permission_request );
		showPermissionDialog( message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				switch ( which )
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.welmebex.Anasheed_Mishari_Alafasy" ) );
						startActivityForResult( intent, 50 );
					break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingGroup = -1;
						pendingItemId = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialog )
			{
				pendingGroup = -1;
				pendingItemId = -1;
			}
		} );
	}

	/**
	 * Applies a repeat mode in three places: the bound service, the local playlist, and a private
	 * SharedPreferences file where the enum name is stored under REPEAT_MODE. commit writes
	 * synchronously. A null or empty message skips the toast, so the options menu changes the mode
	 * silently while the indicator button announces it.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if ( audioService != null )
		{
			audioService.setRepeatMode( repeatMode );
		}
		if ( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.welmebex.Anasheed_Mishari_Alafasy.SoundBoardActivity", Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null )
			{
				editor.putString( "REPEAT_MODE", repeatMode.name() );
				editor.commit();
			}
		}
		if ( ( message != null ) && ( message.length() > 0 ) )
		{
			if ( toast == null )
			{
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if ( toast != null )
			{
				toast.setText( message );
				toast.show();
			}
		}
	}

	// Hands the given playlist to the audio service, keeping its current track where possible
	private void applyPlaylistToService( Playlist newPlaylist )
	{
		// Nothing happens without a bound service and a new playlist, and a service with no
		// playlist simply receives the new one. Otherwise, when the service list is not identical
		// to the local one but is the same playlist, its current track is carried over. The
		// service's index is reused if it still points at the item the service is playing; if not,
		// the item is looked up in the new list first as an item, then by uri. An item at index 3
		// in the old list and 5 in the new gives index 5.
		if ( ( audioService != null ) && ( newPlaylist != null ) )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				if ( !servicePlaylist.isIdenticalTo( playlist ) )
				{
					if ( !servicePlaylist.isSamePlaylist( newPlaylist ) )
					{
						// A service playing some other playlist is left alone: neither its
						// playlist nor its player type changes.
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if ( ( trackIndex == -1 )
							|| !AudioItem.areSame( servicePlaylist.getItem( trackIndex ),
									audioService.getCurrentItem() ) )
					{
						// Runs when the service has no current index, or when that index no longer
						// holds the item the service is playing.
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null )
						{
							trackIndex = newPlaylist.indexOf( currentItem );
							if ( trackIndex == -1 )
							{
								trackIndex = newPlaylist.indexOfUri( currentItem.uri );
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own current
					// index as it was.
					if ( newPlaylist.isValidIndex( trackIndex ) )
					{
						newPlaylist.setCurrentIndex( trackIndex );
					}
				}
				// Copies the service's playback state into the new playlist before the swap,
				// whichever branch was taken.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = 2;
		}
	}

	/**
	 * Starts a fresh background pass and keeps only the newest task, which is the one onStop
	 * cancels. It is called when either service connects and when a cache file finishes loading.
	 */
	private void startCacheSync()
	{
		cacheTask = new CacheSyncTask();
		if ( cacheTask != null )
		{
			cacheTask.execute( new Void[0] );
		}
	}

	/**
	 * Returns false for a null cache or a null or empty name. Otherwise it checks for the file
	 * at the cache path.
	 */
	private static boolean cachedFileExists( AudioCacheService audioCache, String fileName )
	{
		return ( audioCache != null ) && ( fileName != null ) && ( fileName.length() > 0 )
				&& new File( audioCache.getFilePath( fileName ) ).exists();
	}

	/**
	 * Connection to AudioService. On connect, the service instance is read through the binder's
	 * serviceReference, the local and service playlists are reconciled, cache states are resynced
	 * and any pending auto-play runs. The options menu is then rebuilt so goto_current_track
	 * reflects the new service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;
			if ( ( playlist != null ) && ( audioService != null ) )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with an empty or missing playlist takes the local one and becomes
				// active with player type 2.
				if ( ( servicePlaylist == null ) || ( servicePlaylist.size() == 0 ) )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					audioService.setActive( true );
				}
				else
				{
					// When the service already holds this playlist, the activity adopts the
					// service's instance, so the current index and playback state live in one
					// object shared by both, and the adapter is pointed at it. A service holding a
					// different playlist is left untouched.
					if ( playlist.isSamePlaylist( servicePlaylist ) )
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setActive( true );
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.setPlaylist( servicePlaylist );
						}
					}
				}
				startCacheSync();
				// An explicit AutoPlayTrack row wins over autoStartPending, and either request is
				// cleared once made so a later reconnect does not play again. Unlike refreshList,
				// this path plays without checking whether the service is already busy.
				if ( autoPlayTrack >= 0 )
				{
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if ( autoStartPending )
				{
					playTrack( 0 );
					autoStartPending = false;
				}
			}
			supportInvalidateOptionsMenu();
		}

		// Only the connected flag is cleared; serviceBindRequested stays set, so onStop still
		// calls unbindService.
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			serviceBound = false;
		}
	};
	private AudioService audioService;

	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	private AudioCacheService audioCache;
	/**
	 * Connection to AudioCacheService. On connect, it loads the cache files and reactivates the
	 * audio service if that service holds this playlist. It then gives the adapter the cache as
	 * its data source, so rows can show download state, and starts a sync pass. audioCacheBinding
	 * stays true until onStop.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName name, IBinder service )
		{
			audioCache = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
			audioCacheBound = true;
			// Sets the shared cache file, then merges this activity's own file. onStart repeats
			// the same pair when the service is already bound, and AudioCacheServiceReceiver
			// starts a sync when either file reports LOADED.
			audioCache.setCurrentFile( "audio_cache.dat" );
			audioCache.loadAndMerge( "Podcast28108_cache.dat" );
			if ( ( audioService != null ) && ( playlist != null ) )
			{
				boolean isMatching = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( isMatching )
				{
					audioService.setActive( true );
				}
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setDataSource( audioCache );
			}
			startCacheSync();
		}

		// Clears the adapter's data source so rows stop asking the lost service for cache state.
		@Override
		public void onServiceDisconnected( ComponentName name )
		{
			audioCacheBound = false;
			cacheSource = null;
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setDataSource( null );
			}
		}
	};

	/**
	 * Each run shows or hides the current-time label according to labelVisible and then flips the
	 * flag, so repeated runs make the label blink.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable()
	{
		@Override
		public void run()
		{
			if ( currentTimeView != null )
			{
				currentTimeView.setVisibility( labelVisible ? View.VISIBLE : View.INVISIBLE );
				labelVisible = !labelVisible;
			}
		}
	} );

	/**
	 * Copies the service position to the seek bar and the time label, showing 0:00 when the
	 * position is -1. It reposts itself on the seek bar every 1000 ms only while the service
	 * reports playing, so the updates stop by themselves once playback stops or pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if ( audioService != null )
			{
				if ( seekBar != null )
				{
					int position = audioService.getPosition();
					if ( position != -1 )
					{
						seekBar.setProgress( position );
						if ( currentTimeView == null )
						{
							currentTimeView = (TextView) findViewById( R.id.time_current );
						}
						if ( currentTimeView != null )
						{
							currentTimeView.setText( TimeFormatter.formatMillis( position ) );
						}
					}
					else
					{
						seekBar.setProgress( position );
						if ( currentTimeView == null )
						{
							currentTimeView = (TextView) findViewById( R.id.time_current );
						}
						if ( currentTimeView != null )
						{
							currentTimeView.setText( "0:00" );
						}
					}
					if ( audioService.isPlaying() )
					{
						seekBar.postDelayed( this, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Sets up the list and restores track-info and refresh state. It then obtains the playlist in
	 * one of three ways: wait for a load or expansion already running in the manager service, ask
	 * the manager to load the saved file, or build it at once from resource arrays. Services are
	 * bound in onStart, not here.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Podcast28108_activity_title );

		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( themeColor == -1 )
		{
			themeColor = ResourceLookup.getAppNameId( this );
		}

		boolean trackInfoPending;
		// trackInfoPending becomes true if the dialog was showing or a details fetch was under way
		// before recreation; it only affects the load age chosen below.
		if ( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
			pendingTrack = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingTrack != null )
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			if ( statusText != null )
			{
				showStatusText( statusText );
			}
			progressActive = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			trackInfoPending = false;
		}
		// AutoPlayTrack defaults to -1, which means no track to start.
		Intent intent = getIntent();
		if ( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoStartPending = false;

		// If the manager is already loading or expanding, no new request is sent, because the
		// running one will answer through PlaylistManagerReceiver. On a fresh start the expandable
		// flag is still computed so the refresh item is set up, and the spinner is shown if an
		// expansion is in progress.
		if ( Podcast28108_PlaylistManager.isLoadingOrExpanding( this ) )
		{
			if ( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Podcast28108_track_types, R.array.Podcast28108_track_files );
				needRefreshAction = playlistExpandable;
			}
			if ( Podcast28108_PlaylistManager.isExpanding( this ) )
			{
				showRefreshing();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast28108_track_types,
					R.array.Podcast28108_track_files );
			// An expandable playlist is loaded through the manager with a maximum age of one day,
			// 24 × 60 × 60 × 1000 = 86,400,000 ms. The age is 0 instead when the track-info dialog
			// was showing or a fetch was pending before recreation.
			if ( playlistExpandable )
			{
				// Don't require a refresh action if the list is not expandable
				needRefreshAction = true;
				// Request playlist load
				requestPlaylistLoad( !showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L );
			}
			else
			{
				// A playlist that is not expandable is built here from four parallel resource
				// arrays (files, titles, descriptions, types) under the same name expandPlaylist
				// uses, and refreshList shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.name = "Podcast28108/podcast_playlist_1";
				Playlist.PlaylistExpander loaded = expander.addTracks( this,
						R.array.Podcast28108_track_files, R.array.Podcast28108_track_titles,
						R.array.Podcast28108_track_descriptions, R.array.Podcast28108_track_types );
				// Repeat is forced OFF and shuffle comes from resolveShuffleMode, the same values
				// PlaylistManagerReceiver applies to lists it receives.
				loaded.kind = Playlist.PlaylistKind.MANUAL;
				loaded.shuffleMode = resolveShuffleMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108_Episode";
				playlist = loaded.build();
				refreshList();
			}
		}

		// The hardware volume keys change the music stream while this activity is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Set up the container for ads
		AdLoader.loadBanner( this,
				(LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Remember the display rotation
		Display display = ( (WindowManager) getSystemService( Context.WINDOW_SERVICE ) )
				.getDefaultDisplay();
		if ( display != null )
		{
			displayRotation = display.getRotation();
		}

	} // onCreate

	/**
	 * Yields SEQUENTIAL, the value mode starts with; expandPlaylist, onCreate, the receivers and
	 * the shuffle indicator all use this result.
	 */
	private Playlist.ShuffleMode resolveShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if ( mode == null )
		{
			if ( playlist != null )
			{
				mode = playlist.shuffleMode;
			}
			else if ( audioService != null )
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row that saveListPosition stored in this activity's private preferences, or
	 * to row 0 when nothing was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
		if ( prefs != null )
		{
			int itemIndex = prefs.getInt( "listIndex", 0 );
			if ( layoutManager != null )
			{
				layoutManager.scrollToPosition( itemIndex );
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
	 * returns -1, so restoreListPosition can return to it. With a playlist present, it also stores
	 * the playback state name and the current index. It runs from onPause and before a manual
	 * refresh, and commit writes synchronously.
	 */
	private void saveListPosition()
	{
		int itemIndex = 0;
		if ( layoutManager != null )
		{
			itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( itemIndex == -1 )
			{
				itemIndex = 0;
			}
			SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
			if ( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				if ( editor != null )
				{
					editor.putInt( "listIndex", itemIndex );
					if ( playlist != null )
					{
						editor.putString( "playerState", playlist.playbackState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private int displayRotation = -1;

	/**
	 * Request code 50 belongs to the write-settings screen opened by requestWriteSettingsThenSave.
	 * If the user granted access and a request is still pending, the flow continues with the
	 * storage permission; otherwise the pending row is dropped. Every result also goes to the base
	 * class.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if ( requestCode == 50 )
		{
			if ( canWriteSettings() )
			{
				if ( ( pendingGroup != -1 ) && ( pendingItemId != -1 ) )
				{
					requestStoragePermissionThenSave( pendingGroup, pendingItemId );
				}
			}
			else
			{
				pendingGroup = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist with the local one, whether
	 * or not it is actually playing. The transport buttons and AudioServiceReceiver use it to
	 * decide whether service commands and broadcasts belong to this list.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ( audioService != null ) && ( playlist != null )
				&& playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so the answer is true there;
	 * from API 23 on, it comes from Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
		boolean retval = true;
		if ( Build.VERSION.SDK_INT >= 23 )
		{
			retval = Settings.System.canWrite( this );
		}
		return retval;
	}

	/**
	 * Reports false only when the phone type is PHONE_TYPE_NONE; a missing TelephonyManager counts
	 * as having telephony. setAsSound uses a false result to refuse setting a ringtone.
	 */
	private boolean hasTelephony()
	{
		boolean retval = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE );
		if ( telephonyManager != null )
		{
			int phoneType = telephonyManager.getPhoneType();
			if ( phoneType == TelephonyManager.PHONE_TYPE_NONE )
			{
				retval = false;
			}
		}
		return retval;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Puts an indeterminate ProgressBar in place of the refresh item. If the menu has not been
	 * built yet, progressActive records the request, and onCreateOptionsMenu calls back here once
	 * refreshMenuItem exists.
	 */
	private void showRefreshing()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, new android.widget.ProgressBar( this ) );
			progressActive = false;
		}
		else
		{
			progressActive = true;
		}
	}

	/**
	 * Restores the refresh icon and clears any deferred spinner request.
	 */
	private void hideRefreshing()
	{
		if ( refreshMenuItem != null )
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );
		}
		progressActive = false;
	}

	/**
	 * Asks the manager service to save the playlist to the JSON file. The playlist travels through
	 * the manager's static setCurrentPlaylist rather than the intent, and it is set before
	 * startService so it is in place when the save runs.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.action.SAVE",
				null, this, Podcast28108_PlaylistManager.class );
		saveIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
				"Podcast28108_playlist.json" );
		Podcast28108_PlaylistManager.setCurrentPlaylist( playlist );
		startService( saveIntent );
	}

	/**
	 * Saves the list position each time the activity leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Only expandable playlists are revisited when the activity returns from the stopped state.
	 * The manager's recorded status picks the action: EXPANDED expands again, SAVED reloads the
	 * file with a one-day maximum age, and any other status does nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if ( playlistExpandable )
		{
			AdLoader.reset();
			PlaylistStatus status = Podcast28108_PlaylistManager.readStatus( this );
			if ( status == PlaylistStatus.EXPANDED )
			{
				expandPlaylist();
			}
			else if ( status == PlaylistStatus.SAVED )
			{
				requestPlaylistLoad( 24 * 60 * 60 * 1000L );
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadBanner( this,
				(LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Cancels a running details task with interruption, then drops the pending item and the
	 * service reference before the base class tears the activity down.
	 */
	@Override
	public void onDestroy()
	{
		if ( trackInfoTaskRef != null )
		{
			trackInfoTaskRef.cancel( true );
			trackInfoTaskRef = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Mirrors the fields onCreate restores. The details scroll offset is read from the live dialog
	 * only while it is showing and its scroll view exists; otherwise the key is not written and
	 * onCreate falls back to 0. lastBadHtml is saved under the key LastBad7Html, which onCreate
	 * reads back.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );
		if ( pendingTrack != null )
		{
			outState.putParcelable( "GettingTrackInfo", pendingTrack );
		}
		outState.putString( "LastBad7Html", lastBadHtml );

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if ( showingTrackInfo && ( trackInfoView != null ) )
		{
			View v = trackInfoView.findViewById( R.id.scrollview );
			if ( v != null )
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean( "StartProgressWhenActionReady", progressActive );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

		outState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the audio service and the cache service unless a bind is already live or pending, and
	 * registers the four local broadcast receivers. Each receiver is created only while its field
	 * is null, and onStop unregisters it and nulls the field, so start and stop stay paired across
	 * repeated visits.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get default play mode
		playerType = PodcastPreferences
				.getDefaultPlayMode( this );

		if ( !serviceBound && !serviceBindRequested )
		{
			serviceBindRequested = true;

			// Bind to the service
			Intent bindIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.audio.action.START", null, this,
					AudioService.class );
			bindIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2 );
			bindService( bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
		}
		// Bind the cache service
		if ( !audioCacheBound && !audioCacheBinding )
		{
			// The cache service is both started and bound; a started service keeps running after
			// onStop unbinds it, until it is stopped.
			audioCacheBinding = true;
			Intent startIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class );
			startService( startIntent );
			bindService( startIntent, audioCacheConnection, 0x0041 );
		}
		else if ( audioCacheBound && ( audioCache != null ) )
		{
			// Just load
			audioCache.setCurrentFile( "audio_cache.dat" );
			audioCache.loadAndMerge( "Podcast28108_cache.dat" );
		}

		// Register for broadcasts from AudioCacheService
		if ( audioCacheReceiver == null )
		{
			// Lists the cache actions AudioCacheServiceReceiver handles. Registration goes through
			// LocalBroadcastManager, so only broadcasts sent within this app's process arrive.
			IntentFilter filter = new IntentFilter(
					"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if ( audioCacheReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioCacheReceiver, filter );
			}
		}

		// Register for broadcasts from AudioService
		if ( audioServiceReceiver == null )
		{
			IntentFilter filter = new IntentFilter( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null )
			{
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		// Register for broadcasts from SetRingtoneService
		if ( setRingtoneReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
					"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null )
			{
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}
		// Register for broadcasts from PlaylistManager
		if ( playlistManagerReceiver == null )
		{
			IntentFilter filter = new IntentFilter(
					"com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null )
			{
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}
	}

	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and to save
	 * it afterwards. A playlist built from an expander with only its name, kind, modes and episode
	 * class set goes through setCurrentPlaylist, while the intent carries the resource ids and the
	 * file name. The spinner stays until PLAYLIST_EXPANDED arrives, or an ERROR with status
	 * ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast28108_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.name = "Podcast28108/podcast_playlist_1";
		expander.kind = Playlist.PlaylistKind.MANUAL;
		expander.shuffleMode = resolveShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108_Episode";
		Podcast28108_PlaylistManager.setCurrentPlaylist( expander.build() );
		expandIntent.putExtra(
				"com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast28108_track_files );
		expandIntent.putExtra(
				"com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast28108_track_titles );
		expandIntent.putExtra(
				"com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast28108_track_descriptions );
		expandIntent.putExtra(
				"com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast28108_track_types );
		expandIntent
				.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.FILENAME",
						"Podcast28108_playlist.json" );
		expandIntent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent );
		showRefreshing();
	}

	/**
	 * Creates the adapter on first use, with this activity as all three listeners, or gives the
	 * existing adapter the current playlist and cache. It then scrolls to the saved row and
	 * handles any pending auto-play. With no bound service, the pending request is left for
	 * onServiceConnected.
	 */
	private void refreshList()
	{
		if ( recyclerView == null )
		{
			return;
		}
		// The cache may still be null here; the cache connection passes it to the adapter when it
		// arrives.
		if ( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter(
					new PlaylistAdapter( this, this, this, playlist,
							audioCache, R.layout.podcast_list_row_podcast28108 ) );
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null )
			{
				adapter.setPlaylist( playlist );
				if ( audioCache != null )
				{
					adapter.setDataSource( audioCache );
				}
			}
		}
		// Scroll to saved position
		restoreListPosition();
		// Check if we need to start some audio
		if ( playlist != null )
		{
			if ( audioService != null )
			{
				if ( autoPlayTrack >= 0 )
				{
					boolean playlistMatches = playlist.isSamePlaylist( audioService.getPlaylist() );
					// Plays only if the service is stopped, or paused on some other playlist, so a
					// track already playing or paused in this list is not interrupted;
					// autoPlayTrack is cleared either way. For example, a service paused on this
					// same playlist keeps its track, and the request is dropped.
					if ( audioService.isStopped()
							|| ( audioService.isPaused() && !playlistMatches ) )
					{
						playTrack( autoPlayTrack );
					}
					autoPlayTrack = -1;
				}
				else if ( autoStartPending )
				{
					boolean playlistMatches = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped()
							|| ( audioService.isPaused() && !playlistMatches ) )
					{
						playTrack( 0 );
					}
				}
				else
				{
					// With nothing pending, the method ends here.
					return;
				}
				autoStartPending = false;
			}
		}
	}

	/**
	 * Starts a row: it marks the row current in the local playlist, takes the item from the
	 * adapter at that position, installs the playlist in the service and sends a PLAY intent with
	 * the index. If the cache has a saved position of 0 or more for the uri, it is passed as
	 * SEEK_TO so the track resumes there. Nothing is sent when the adapter or service is missing
	 * or the row has no item.
	 */
	private void playTrack( int index )
	{
		if ( playlist != null )
		{
			playlist.setCurrentIndex( index );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem;
		if ( adapter != null )
		{
			audioItem = (AudioItem) adapter.getItem( index );
		}
		else
		{
			audioItem = null;
		}
		if ( ( audioItem != null ) && ( audioService != null ) )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = 2;
			audioService.setActive( true );
			Intent intent = new Intent( audioService.getPlayAction(), null, this,
					audioService.getClass() );
			intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index );
			if ( audioCache != null )
			{
				int seekPosition = audioCache.getProgress( audioItem.uri );
				if ( seekPosition >= 0 )
				{
					intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_TO", seekPosition );
				}
			}
			startService( intent );
			// Drops the cached title view so the next showStatusText looks it up again.
			trackTitleView = null;
			// If the connection is not up yet, the same intent is used to bind, and
			// serviceBindRequested makes onStop unbind it.
			if ( !serviceBound )
			{
				serviceBindRequested = true;
				bindService( intent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Undoes onStart in order. It saves the playlist unless the manager is already saving or
	 * expanding, cancels the sync pass, unbinds the audio service and detaches the adapter's data
	 * source. It then asks the cache service to save, unbinds that service, unregisters the four
	 * receivers, and drops the view references and the spinner.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if ( playlistExpandable && !Podcast28108_PlaylistManager.isSavingOrExpanding( this ) )
		{
			savePlaylist();
		}
		if ( cacheTask != null )
		{
			cacheTask.cancel( true );
			cacheTask = null;
		}
		if ( serviceBound || serviceBindRequested )
		{
			unbindService( audioServiceConnection );
			serviceBound = false;
			serviceBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ( adapter != null )
		{
			adapter.setDataSource( null );
		}
		// Save the cache
		AudioCacheService.startSaveCache( this, audioCache );
		// startSaveCache above runs while audioCache still holds the bound instance; the reference
		// is nulled only here.
		if ( audioCacheBound || audioCacheBinding )
		{
			unbindService( audioCacheConnection );
			audioCacheBound = false;
			audioCacheBinding = false;
			audioCache = null;
		}
		if ( audioCacheReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioCacheReceiver );
			audioCacheReceiver = null;
		}
		if ( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}
		if ( setRingtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}
		if ( playlistManagerReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshing();
	}

	/**
	 * Inflates the list menu. The share item is kept only when shareMenuEnabled, always shown with
	 * its icon, and the refresh item only when needRefreshAction. A spinner requested before the
	 * menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.podcast_list_options_menu, menu );

		// Set share menu properties
		if ( shareMenuEnabled )
		{
			MenuItem shareItem = menu.findItem( R.id.share );
			if ( shareItem != null )
			{
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( shareItem != null )
				{
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else
		{
			// Remove the share menu item
			menu.removeItem( R.id.share );
		}

		if ( needRefreshAction )
		{
			refreshMenuItem = menu.findItem( R.id.refresh );
			if ( progressActive )
			{
				showRefreshing();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, true );
	}

	/**
	 * goto_current_track is visible only when the service holds this playlist and the playlist has
	 * a current index; without a service or a playlist it is hidden.
	 */
	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		MenuItem item = menu.findItem( R.id.goto_current_track );
		if ( item != null )
		{
			boolean match = playlist != null;
			if ( match && ( audioService != null ) )
			{
				match = playlist.isSamePlaylist( audioService.getPlaylist() );
				int currentIndex = playlist.getCurrentIndex();
				if ( match && ( currentIndex != -1 ) )
				{
					item.setVisible( true );
				}
				else
				{
					item.setVisible( false );
				}
			}
			else
			{
				item.setVisible( false );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * handled starts true and is cleared by branches that leave the item to the base class. Any
	 * Intent built is started at the end, and that counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		Intent intent = null;
		boolean handled = true;
		switch ( item.getItemId() )
		{
			case R.id.goto_current_track:
				boolean match = false;
				int currentTrack = -1;
				if ( ( playlist != null ) && ( audioService != null ) )
				{
					match = playlist.isSamePlaylist( audioService.getPlaylist() );
					currentTrack = playlist.getCurrentIndex();
				}
				if ( !match || ( currentTrack == -1 ) )
				{
					Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				}
				else
				{
					// The episode screen gets the index as an extra and the playlist through the
					// manager's static setCurrentPlaylist. CLEAR_TOP brings back an episode screen
					// already in the task instead of stacking another.
					intent = new Intent( this, Podcast28108_Episode.class );
					intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
					intent.putExtra( "TRACK_INDEX", currentTrack );
					Podcast28108_PlaylistManager.setCurrentPlaylist( playlist );
				}
			break;
			case R.id.preferences:
				intent = new Intent( this, PodcastPreferences.class );
			break;
			case R.id.refresh:
				// The list position is saved before the playlist is rebuilt, so refreshList can
				// return to it.
				saveListPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
			break;
			case R.id.shuffle_mode_on:
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_on
						? Playlist.ShuffleMode.SHUFFLE
						: Playlist.ShuffleMode.SEQUENTIAL;
				// Shuffle items are left unhandled, so the base class receives them.
				handled = false;
			break;
			case R.id.repeat_mode_off:
				// Repeat items change the mode without a toast; with no playlist, they fall
				// through to the base class.
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				}
				else
				{
					handled = false;
				}
			break;
			case R.id.repeat_mode_single:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				}
				else
				{
					handled = false;
				}
			break;
			case R.id.repeat_mode_all:
				if ( playlist != null )
				{
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				}
				else
				{
					handled = false;
				}
			break;
			case R.id.stop:
				if ( audioService != null )
				{
					Intent stopIntent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );
					startService( stopIntent );
				}
			break;
			case R.id.share:
				String listeningToThis = "";
				// Share text comes from the first source that has one. That is the service's
				// now-playing text (unless it equals the no_track string) followed by the current
				// item's uri, then the local playlist's current item through describeTrack, then a
				// line naming the app.
				if ( ( audioService != null ) && audioService.hasNowPlaying() )
				{
					String title = audioService.getNowPlayingText();
					if ( ( title != null ) && ( title.length() > 0 )
							&& !title.equals( getString( R.string.no_track ) ) )
					{
						listeningToThis = getString( R.string.listening_to, title );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null )
					{
						if ( listeningToThis.length() > 0 )
						{
							listeningToThis += " ";
						}
						listeningToThis += audioItem.uri;
					}
				}
				else
				{
					if ( playlist != null )
					{
						int currentIndex = playlist.getCurrentIndex();
						if ( currentIndex != -1 )
						{
							AudioItem audioItem = playlist.getCurrentItem();
							listeningToThis = describeTrack( audioItem );
						}
					}
				}
				if ( listeningToThis.length() == 0 )
				{
					listeningToThis = getString( R.string.listening_to,
							ResourceLookup.getAppName( this, themeColor ) );
				}

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, listeningToThis );
				startActivity( shareIntent );
			break;
			default:
				handled = false;
			break;
		}

		if ( intent != null )
		{
			startActivity( intent );
			handled = true;
		}

		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Handles the transport controls. Play sends the service the local playlist and its current
	 * index, and pause and stop forward to the service. Previous and next go to the service when
	 * it holds this playlist; otherwise they only move the local current index and redraw the
	 * list. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each
	 * new mode.
	 */
	@Override
	public void onClick( View v )
	{
		if ( v != null )
		{
			int id = v.getId();
			Intent intent;
			if ( id == R.id.play )
			{
				if ( audioService != null )
				{
					audioService.setPlaylist( playlist );
					audioService.playerType = 2;
					int index = 0;
					if ( playlist != null )
					{
						index = playlist.getCurrentIndex();
					}

					intent = new Intent( audioService.getPlayAction(), null, this,
							audioService.getClass() );
					intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.TRACK_INDEX", index );
					intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 2 );
					startService( intent );
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if ( id == R.id.pause )
			{
				if ( audioService != null )
				{
					intent = new Intent( audioService.getPauseAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.stop )
			{
				if ( audioService != null )
				{
					intent = new Intent( audioService.getStopAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
			}
			else if ( id == R.id.prev )
			{
				if ( isPlayingThisPlaylist() )
				{
					intent = new Intent( audioService.getPreviousAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.next )
			{
				if ( isPlayingThisPlaylist() )
				{
					intent = new Intent( audioService.getNextAction(), null, this,
							audioService.getClass() );
					startService( intent );
				}
				else if ( playlist != null )
				{
					playlist.next( Playlist.AdvanceMode.MANUAL );
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText( this, R.string.error_no_playlist,
							Toast.LENGTH_LONG ).show();
				}
			}
			else if ( id == R.id.indicator_shuffle )
			{
				if ( resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					String message = getString( R.string.audio_shuffle_is_on );
				}
				else
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					String message = getString( R.string.audio_shuffle_is_off );
				}
			}
			else if ( id == R.id.indicator_repeat )
			{
				// A missing playlist counts as OFF, so the first tap then sets ONE_TRACK.
				Playlist.RepeatMode currentMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch ( currentMode )
				{
					case ONE_TRACK:
					{
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
								getString( R.string.repeating_all_songs ) );
					}
					break;
					case ALL_TRACKS:
					{
						setRepeatMode( Playlist.RepeatMode.OFF,
								getString( R.string.repeat_is_off ) );
					}
					break;
					case OFF:
					{
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
								getString( R.string.repeating_current_song ) );
					}
					break;
					default:
					break;
				}
			}
		}
	}

	/**
	 * Opens the episode screen for a row through AdLoader.showInterstitial, which receives the
	 * launch as an ActivityLaunchAction. A negative index, such as RecyclerView's -1 for no
	 * position, is ignored.
	 */
	@Override
	public void onEpisodeClick( int index )
	{
		if ( index < 0 )
		{
			return;
		}

		Intent detailIntent = new Intent( this,
				Podcast28108_Episode.class );
		detailIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		detailIntent.putExtra( "TRACK_INDEX", index );
		Podcast28108_PlaylistManager.setCurrentPlaylist( playlist );
		AdLoader.showInterstitial( this, new ActivityLaunchAction( this, detailIntent ) );
	}

	/**
	 * Builds the row menu. Each entry's group id is its action: 11 download and play, 12 download,
	 * 13 cancel download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 6 info, 4
	 * share. Its item id is the row index, which onContextItemSelected reads back. Remote,
	 * uncached items get download and stream actions, local or cached items get play, pause, stop,
	 * rewind and delete, and without a bound cache only info and share remain.
	 */
	@Override
	public void onCreateItemContextMenu( ContextMenu menu, int itemIndex )
	{
		if ( ( playlist != null ) && playlist.isValidIndex( itemIndex ) )
		{
			AudioItem selectedItem = playlist.getItem( itemIndex );
			if ( selectedItem != null )
			{
				menu.setHeaderTitle( selectedItem.title );
			}
			else
			{
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( audioCache != null )
			{
				boolean mediaIsCurrent;
				if ( ( selectedItem != null ) && selectedItem.isRemote() && !selectedItem.isLocalFile()
						&& !audioCache.isCached( selectedItem.uri ) )
				{
					if ( downloadActionsEnabled )
					{
						String downloadURL = selectedItem.uri;
						CacheItem.CacheState state = audioCache.getStatus( downloadURL );
						// Download is offered only when the item is not already queued,
						// downloading, downloaded or playing; download-and-play is also withheld
						// while the item is streaming.
						boolean canDownload = ( state != CacheItem.CacheState.QUEUED )
								&& ( state != CacheItem.CacheState.DOWNLOADING )
								&& ( state != CacheItem.CacheState.DOWNLOADED )
								&& ( state != CacheItem.CacheState.PLAYING );
						if ( canDownload )
						{
							if ( audioCache.getStatus( selectedItem.uri ) != CacheItem.CacheState.STREAMING )
							{
								menu.add( 11, itemIndex, 0,
										R.string.audio_context_menu_download_and_play );
							}
							menu.add( 12, itemIndex, 0,
									R.string.audio_context_menu_download );
						}
					}
					String downloadURL = selectedItem.uri;
					boolean isDownloading = audioCache.getStatus( downloadURL ) == CacheItem.CacheState.DOWNLOADING;
					if ( isDownloading )
					{
						menu.add( 13, itemIndex, 0,
								R.string.audio_context_menu_cancel_download );
					}
					String streamURL = selectedItem.uri;
					CacheItem.CacheState streamState = audioCache.getStatus( streamURL );
					// Streaming is offered unless the item is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = ( streamState != CacheItem.CacheState.STREAMING )
							&& ( streamState != CacheItem.CacheState.DOWNLOADING )
							&& ( streamState != CacheItem.CacheState.DOWNLOADED )
							&& ( streamState != CacheItem.CacheState.PLAYING );
					if ( canStream )
					{
						menu.add( 14, itemIndex, 0, R.string.audio_context_menu_stream );
					}
					// A row is current only if the service holds this playlist and the row is its
					// current index. Pause needs the current row to be playing; stop and rewind
					// need it playing or paused, and rewind also needs a position above 0. A row
					// that is not current can still be rewound when the cache holds progress above
					// 0 for it.
					mediaIsCurrent = ( audioService != null )
							&& playlist.isSamePlaylist( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemIndex );
					if ( mediaIsCurrent && audioService.isPlaying() )
					{
						menu.add( 16, itemIndex, 0, R.string.audio_context_menu_pause );
					}
					if ( mediaIsCurrent && ( audioService.isPlaying() || audioService.isPaused() ) )
					{
						menu.add( 17, itemIndex, 0, R.string.audio_context_menu_stop );
						if ( ( audioService != null ) && ( audioService.getPosition() > 0 ) )
						{
							menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
						}
					}
					else if ( audioCache.getProgress( selectedItem.uri ) > 0 )
					{
						menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
					}
				}
				else
				{
					// Check audio service status
					mediaIsCurrent = ( audioService != null )
							&& playlist.isSamePlaylist( audioService.getPlaylist() )
							&& playlist.isCurrentIndex( itemIndex );
					AudioService.PlaybackState playlistState = playlist.playbackState;

					// This branch reads the local playlist's playbackState rather than asking the
					// service; play is hidden only for the current row while it is Playing.
					if ( !mediaIsCurrent || ( playlistState != AudioService.PlaybackState.Playing ) )
					{
						menu.add( 15, itemIndex, 0, R.string.audio_context_menu_play );
					}

					if ( mediaIsCurrent )
					{
						if ( ( playlistState == AudioService.PlaybackState.Playing )
								|| ( playlistState == AudioService.PlaybackState.Preparing ) )
						{
							menu.add( 16, itemIndex, 0, R.string.audio_context_menu_pause );
						}
						if ( playlistState != AudioService.PlaybackState.Stopped )
						{
							menu.add( 17, itemIndex, 0, R.string.audio_context_menu_stop );
						}
						if ( ( audioService != null ) && ( audioService.getPosition() > 0 ) )
						{
							menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
						}
					}
					else if ( audioCache.getProgress( selectedItem.uri ) > 0 )
					{
						// Add Rewind if the media is not playing
						menu.add( 18, itemIndex, 0, R.string.audio_context_menu_rewind );
					}

					// Add delete item
					if ( ( selectedItem != null ) && audioCache.isCached( selectedItem.uri ) )
					{
						menu.add( 19, itemIndex, 0, R.string.audio_context_menu_delete );
					}
				}
			}
			// Info is added for every valid row, and share only when shareAllowed.
			menu.add( 6, itemIndex, 0, R.string.audio_context_menu_track_info );
			if ( shareAllowed )
			{
				menu.add( 4, itemIndex, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream, and
	 * telephony when a ringtone is requested. Each failure shows a toast and stops. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type, and
	 * it reports back to SetRingtoneReceiver as RINGTONE_SET or ERROR.
	 */
	private void setAsSound( int itemIndex, int type )
	{
		String message = null;

		if ( isExternalStorageMounted() )
		{
			if ( playlist != null )
			{
				AudioItem audioItem = null;
				if ( playlist.isValidIndex( itemIndex ) )
				{
					audioItem = playlist.getItem( itemIndex );
				}

				if ( audioItem != null )
				{
					if ( audioItem.trackType.isLiveStream() )
					{
						String typeString = soundTypeName( type );
						message = getString( R.string.unable_to_set_live_stream, typeString );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
						return;
					}
					if ( !hasTelephony() && ( type == RingtoneManager.TYPE_RINGTONE ) )
					{
						Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG ).show();
						return;
					}
					// Start intent service to set ringtone
					Intent intent = new Intent( this, SetRingtoneService.class );
					intent.putExtra(
							"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM", audioItem );
					intent.putExtra(
							"com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
					intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE", type );
					startService( intent );
				}
				else
				{
					message = getString( R.string.error_could_not_get_selected_item );
					Toast.makeText( this, message,
							Toast.LENGTH_LONG ).show();
				}
			}
			else
			{
				message = getString( R.string.error_no_playlist );
				Toast.makeText( this, message,
						Toast.LENGTH_LONG )
						.show();
			}
		}
		else
		{
			String typeString = soundTypeName( type );
			message = getString( R.string.unable_to_set_no_external_storage, typeString );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	/**
	 * Maps RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and TYPE_ALARM (4) to
	 * display strings; any other value throws IllegalArgumentException. setAsSound passes only
	 * these values, either from the constants or from onRequestPermissionsResult.
	 */
	private String soundTypeName( int type )
	{
		int resID;
		switch ( type )
		{
			case 1:
				resID = R.string.ringtone;
			break;
			case 2:
				resID = R.string.notification_sound;
			break;
			case 4:
				resID = R.string.alarm_sound;
			break;
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		String retval = getString( resID );
		return retval;
	}

	/**
	 * The item id is the row index and the group id is the action chosen in
	 * onCreateItemContextMenu; an id of -1 and unknown groups go to the base class. Service
	 * intents built by a branch are kept in intent and started once at the end.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		boolean handled = false;
		int position = item.getItemId();
		if ( position != -1 )
		{
			handled = true;
			int groupId = item.getGroupId();
			Intent intent = null;
			switch ( groupId )
			{
				// Groups 2, 3 and 1 (notification, alarm, ringtone) each depend on their own
				// allowed flag. They first need write-settings access and then the storage
				// permission before the sound is set.
				case 2:
					if ( notificationAllowed )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionThenSave( 2, position );
						}
						else
						{
							requestWriteSettingsThenSave( 2, position );
						}
					}
				break;
				case 3:
					if ( alarmAllowed )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionThenSave( 3, position );
						}
						else
						{
							requestWriteSettingsThenSave( 3, position );
						}
					}
				break;
				case 1:
					if ( ringtoneAllowed )
					{
						if ( canWriteSettings() )
						{
							requestStoragePermissionThenSave( 1, position );
						}
						else
						{
							requestWriteSettingsThenSave( 1, position );
						}
					}
				break;
				// Shares the row's describeTrack text; a missing playlist or item shows an error
				// toast instead.
				case 4:
					if ( shareAllowed )
					{
						Intent shareIntent = null;
						if ( playlist != null )
						{
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null )
							{
								String listeningToThis = describeTrack( audioItem );
								if ( listeningToThis.length() == 0 )
								{
									listeningToThis = getString( R.string.listening_to,
											ResourceLookup.getAppName( this, themeColor ) );
								}
								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, listeningToThis );
							}
							else
							{
								String message = getString( R.string.error_could_not_get_selected_item );
								Toast.makeText( this, message,
										Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							String message = getString( R.string.error_no_playlist );
							Toast.makeText( this, message,
									Toast.LENGTH_LONG ).show();
						}
						if ( shareIntent != null )
						{
							startActivity( shareIntent );
						}
					}
				break;
				// Download and play, for remote, non-live items only. The play request is wrapped
				// in a PendingIntent with a new request code and handed to the cache with the
				// download. Without a bound cache, the same request goes as a DOWNLOAD intent with
				// the AUTOPLAY and AUTOPLAY_INTENT extras.
				case 11:
				{
					AudioItem audioItem = null;
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
					}
					if ( ( audioItem != null ) && audioItem.isRemote() && !audioItem.trackType.isLiveStream() )
					{
						int nextRequestCode = RequestCodes.next();
						// Build a PendingIntent to hold the play intent
						PendingIntent pendingIntent = buildPlayPendingIntent( this, playlist,
								position, audioItem.title, nextRequestCode );
						if ( pendingIntent != null )
						{
							if ( audioCache != null )
							{
								// Download the file to the cache and play when it is downloaded
								audioCache.startDownload(
										audioItem.uri,
										false,
										true,
										pendingIntent );
							}
							else
							{
								Intent serviceIntent = new Intent(
										"com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class );
								serviceIntent.putExtra(
										"com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
										audioItem.uri );
								serviceIntent.putExtra(
										"com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", true );
								serviceIntent.putExtra(
										"com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY_INTENT",
										pendingIntent );
								startService( serviceIntent );
							}
							eventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText( this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;
				// Download only: the same item checks as group 11, with autoplay off and no play
				// intent.
				case 12:
				{
					AudioItem audioItem = null;
					if ( playlist != null )
					{
						audioItem = playlist.getItem( position );
					}
					if ( ( audioItem != null ) && audioItem.isRemote()
							&& !audioItem.trackType.isLiveStream() )
					{
						if ( audioCache != null )
						{
							// Just download the file to the cache
							audioCache.downloadFile( audioItem.uri, false );
						}
						else
						{
							intent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
									audioItem.uri );
							intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.AUTOPLAY", false );
						}
					}
				}
				break;
				case 13:
				{
					if ( ( playlist != null ) && ( audioCache != null ) )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							audioCache.cancelDownload( audioItem.uri );
						}
					}
				}
				break;
				// Stream and play both start the row through playTrack.
				case 14:
				case 15:
				{
					playTrack( position );
					eventName();
					getActivityTitleForAnalytics();
				}
				break;
				// Pause and stop are sent only for the row that is current in a service holding
				// this playlist; the service is marked active with player type 2 before the intent
				// is started.
				case 16:
				{
					boolean pauseMe = false;
					if ( audioService != null )
					{
						if ( playlist != null )
						{
							if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
							{
								if ( playlist.isCurrentIndex( position ) )
								{
									pauseMe = true;
								}
							}
						}
					}
					if ( pauseMe )
					{
						audioService.playerType = 2;
						audioService.setActive( true );
						intent = new Intent( audioService.getPauseAction(), null, this,
								audioService.getClass() );
					}
				}
				break;
				case 17:
				{
					boolean stopMe = false;
					if ( audioService != null )
					{
						if ( playlist != null )
						{
							if ( playlist.isSamePlaylist( audioService.getPlaylist() ) )
							{
								if ( playlist.isCurrentIndex( position ) )
								{
									stopMe = true;
								}
							}
						}
					}
					if ( stopMe )
					{
						audioService.playerType = 2;
						audioService.setActive( true );
						intent = new Intent( audioService.getStopAction(), null, this,
								audioService.getClass() );
					}
				}
				break;
				// Rewind: for the current row in the service, it seeks to 0 and clears the saved
				// progress. For any other row it only clears the saved progress, which needs the
				// cache. The list is redrawn only when something changed.
				case 18:
				{
					if ( ( audioService != null ) && ( playlist != null ) )
					{
						boolean skipMe = false;
						if ( playlist.isSamePlaylist( audioService.getPlaylist() )
								&& playlist.isCurrentIndex( position ) )
						{
							audioService.playerType = 2;
							audioService.setActive( true );
							audioService.seekTo( 0 );
							if ( audioCache != null )
							{
								audioCache.setProgress( playlist.getUri( position ), 0 );
							}
							skipMe = true;
						}
						else
						{
							if ( audioCache != null )
							{
								audioCache.setProgress( playlist.getUri( position ), 0 );
								skipMe = true;
							}
						}
						if ( skipMe )
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if ( adapter != null )
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
				// Delete goes to the bound cache or, without one, to an AudioCacheService DELETE
				// intent; the DELETED broadcast later shows a toast.
				case 19:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							if ( audioCache != null )
							{
								audioCache.deleteFile( audioItem.uri );
							}
							else
							{
								intent = new Intent( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI",
										audioItem.uri );
							}
						}
					}
				break;
				// Track info stores the item as pendingTrack before showDialog(3), because
				// onPrepareDialog for that dialog starts the fetch from it.
				case 6:
					if ( playlist != null )
					{
						AudioItem audioItem = playlist.getItem( position );
						if ( audioItem != null )
						{
							pendingTrack = audioItem;
							showDialog( 3 );
						}
					}
				break;
				default:
					handled = super.onContextItemSelected( item );
			}
			if ( intent != null )
			{
				startService( intent );
			}
		}
		else
		{
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	/**
	 * Managed dialogs: 2 is the details view with an OK button, and 3 is an indeterminate progress
	 * dialog shown while details are fetched. Either way of closing dialog 2 clears
	 * showingTrackInfo, so the state is not restored later.
	 */
	@Override
	protected Dialog onCreateDialog( int id )
	{
		Dialog dialog;

		switch ( id )
		{
			case 2:
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from( this ).inflate(
						R.layout.audio_track_info, null );
				dialog = new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						showingTrackInfo = false;
					}
				} )
						.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						showingTrackInfo = false;
					}
				} )
						.create();
			break;
			case 3:
				ProgressDialog pDialog = new ProgressDialog( this );
				pDialog.setMessage( getString( R.string.getting_track_info ) );
				pDialog.setIndeterminate( true );
				// Cancelling the progress dialog stops the fetch task and discards the dialog;
				// with no task running, nothing is cleared.
				pDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialog )
					{
						if ( trackInfoTaskRef != null )
						{
							trackInfoTaskRef.cancel( true );
							trackInfoTaskRef = null;
							pendingTrack = null;
							removeDialog( 3 );
						}
					}
				} );
				dialog = pDialog;
			break;
			default:
				dialog = super.onCreateDialog( id );
		}

		return dialog;
	}

	/**
	 * Fills dialog 2 from the trackInfo fields each time it is shown, and starts the details fetch
	 * for dialog 3.
	 */
	@Override
	protected void onPrepareDialog( int id, Dialog dialog )
	{
		super.onPrepareDialog( id, dialog );
		switch ( id )
		{
			// Each section (artist, album, year, stream statistics, description) shows its
			// heading, divider and text only when its value is non-empty. Otherwise all three are
			// hidden with GONE, so no empty gap remains.
			case 2:
				if ( showingTrackInfo && ( trackInfoView != null ) )
				{
					TextView textView = (TextView) trackInfoView.findViewById( R.id.title_text );
					if ( textView != null )
					{
						// A null or empty title is replaced by the track_has_no_title string.
						String title = trackInfoTitle;
						if ( title == null || title.length() <= 0 )
						{
							title = getString( R.string.track_has_no_title );
						}
						textView.setText( title );
					}
					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if ( ( trackInfoArtist != null ) && ( trackInfoArtist.length() > 0 ) )
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.VISIBLE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoArtist );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( artistHeading != null )
						{
							artistHeading.setVisibility( View.GONE );
						}
						if ( artistLine != null )
						{
							artistLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					View albumHeading = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if ( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length() > 0 ) )
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.VISIBLE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoAlbum );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( albumHeading != null )
						{
							albumHeading.setVisibility( View.GONE );
						}
						if ( albumLine != null )
						{
							albumLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					View yearHeading = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if ( ( trackInfoYear != null ) && ( trackInfoYear.length() > 0 ) )
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.VISIBLE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoYear );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( yearHeading != null )
						{
							yearHeading.setVisibility( View.GONE );
						}
						if ( yearLine != null )
						{
							yearLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					View shoutcastHeading = trackInfoView
							.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if ( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length() > 0 ) )
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.VISIBLE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoShoutcast );
							textView.setVisibility( View.VISIBLE );
						}
					}
					else
					{
						if ( shoutcastHeading != null )
						{
							shoutcastHeading.setVisibility( View.GONE );
						}
						if ( shoutcastLine != null )
						{
							shoutcastLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}

					View descriptionHeading = trackInfoView
							.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if ( ( trackInfoDescription != null ) && ( trackInfoDescription.length() > 0 ) )
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.VISIBLE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.VISIBLE );
						}
						if ( textView != null )
						{
							textView.setText( trackInfoDescription );
							textView.setVisibility( View.VISIBLE );
							// Restore scroll position once the view is laid out
							final ScrollView scroll = (ScrollView) trackInfoView
									.findViewById( R.id.scrollview );
							// Only the description branch restores trackInfoScrollY, so a dialog
							// without a description opens at the top.
							if ( scroll != null )
							{
								scroll.post( new Runnable()
								{
									@Override
									public void run()
									{
										scroll.scrollTo( 0, trackInfoScrollY );
									}
								} );
							}
						}
					}
					else
					{
						if ( descriptionHeading != null )
						{
							descriptionHeading.setVisibility( View.GONE );
						}
						if ( descriptionLine != null )
						{
							descriptionLine.setVisibility( View.GONE );
						}
						if ( textView != null )
						{
							textView.setVisibility( View.GONE );
						}
					}
				}
			break;
			// Starts the fetch that suits the item. Live streams go through Downloader with a
			// stream metadata callback, assets through AssetInfoTask on a file descriptor, and
			// anything else through RemoteInfoTask on the uri. The started task is kept in
			// trackInfoTaskRef so it can be cancelled.
			case 3:
				final AudioItem pTrack = pendingTrack;
				if ( pTrack != null )
				{
					if ( pTrack.trackType.isLiveStream() )
					{
						// A live stream whose uri equals lastBadHtml is not fetched again; the
						// dialog opens with empty metadata and shows only the item title.
						if ( isNewHtml( pTrack.uri ) )
						{
							pendingTrack = pTrack;
							StreamMetadataCallback callback = new Podcast28108AudioCallback( this, pTrack );
							Downloader downloader = new Downloader( callback );
							trackInfoTaskRef = downloader;
							downloader.execute( new String[] { pTrack.uri } );
						}
						else
						{
							showTrackInfo( pTrack,
									StreamMetadata.empty() );
						}
					}
					else
					{
						// not streaming
						pendingTrack = pTrack;
						TrackInfoCallback callback = new Podcast28108TrackInfoCallback( this, pTrack );
						if ( pTrack.isAsset() )
						{
							AssetInfoTask assetTask = new AssetInfoTask( callback );
							trackInfoTaskRef = assetTask;
							try
							{
								// Asset paths are relative to the playlist folder when one is set.
								// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
								// while a null or empty folder uses the uri as it is.
								String assetPath = pTrack.uri;
								String playlistPath = playlist.folder;
								if ( ( playlistPath != null ) && !"".equals( playlistPath ) )
								{
									assetPath = playlistPath + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets()
										.openFd( assetPath );
								assetTask.execute( new AssetFileDescriptor[] { afd } );
							}
							catch ( IOException e )
							{
								// When the asset cannot be opened, the fetch is abandoned: state
								// is cleared, and through the handler the progress dialog is
								// removed and an error toast is shown.
								e.printStackTrace();
								trackInfoTaskRef = null;
								pendingTrack = null;
								if ( mainHandler != null )
								{
									mainHandler.post( new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog( 3 );
											Toast.makeText( Podcast28108.this,
													R.string.error_file_download_failed_text,
													Toast.LENGTH_LONG ).show();
										}
									} );
								}
							}
						}
						else
						{
							RemoteInfoTask remoteTask = new RemoteInfoTask( callback );
							trackInfoTaskRef = remoteTask;
							remoteTask.execute( new String[] { pTrack.uri } );
						}
					}
				}
				else
				{
					// With no pending item there is nothing to fetch, so the progress dialog is
					// removed; the removal is posted so it runs after the current showDialog call
					// has finished.
					if ( mainHandler != null )
					{
						mainHandler.post( new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog( 3 );
							}
						} );
					}
				}
			break;
			default:
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED install the manager's playlist the same
	 * way, and LOADED also saves it again. NOT_LOADED triggers an expansion, and an ERROR with
	 * status ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if ( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals( intentAction ) )
			{
				Playlist savedPlaylist = null;
				boolean playlistMatches = false;

				// Decided before the local playlist is replaced. It is true when the service has
				// no playlist or holds the old local one, and false when no service is bound or it
				// holds something else.
				if ( audioService != null )
				{
					Playlist currentRemotePlaylist = audioService.getPlaylist();
					if ( currentRemotePlaylist != null )
					{
						playlistMatches = currentRemotePlaylist.isSamePlaylist( playlist );
					}
					else
					{
						playlistMatches = true;
					}
				}
				// Received lists get repeat OFF and the resolved shuffle mode, whatever they were
				// saved with.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				savedPlaylist = Podcast28108_PlaylistManager.getCurrentPlaylist();

				// A null from getCurrentPlaylist leaves the current list and the service
				// untouched.
				if ( savedPlaylist != null )
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Set remote playlist if in service
					applyPlaylistToService( playlist );
					// Refresh the displayed list
					refreshList();
					// Resave the playlist
					savePlaylist();
					// Set the audio service playlist if it was using the last one
					if ( playlistMatches )
					{
						// audioService is not null here, because playlistMatches can only be true
						// when a service was bound.
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();

				} // savedPlaylist != null
			} // PLAYLIST_LOADED
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals( intentAction ) )
			{
				// No saved playlist could be used, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals( intentAction ) )
			{
				Playlist savedPlaylist = null;
				boolean playlistMatches = false;
				if ( audioService != null )
				{
					Playlist currentRemotePlaylist = audioService.getPlaylist();
					if ( currentRemotePlaylist != null )
					{
						playlistMatches = currentRemotePlaylist.isSamePlaylist( playlist );
					}
					else
					{
						playlistMatches = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				savedPlaylist = Podcast28108_PlaylistManager.getCurrentPlaylist();
				if ( savedPlaylist != null )
				{
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Set remote playlist if in service
					applyPlaylistToService( playlist );
					// Refresh the displayed list
					refreshList();
					// Set the audio service playlist if it was using the last one
					if ( playlistMatches )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshing();

			} // PLAYLIST_EXPANDED
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals( intentAction ) )
			{
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.Podcast28108.PlaylistManager.broadcast.ERROR"
					.equals( intentAction ) )
			{
				String playlistStatusString = intent.getStringExtra(
						"com.welmebex.Anasheed_Mishari_Alafasy.PlaylistManager.extra.STATUS" );
				if ( playlistStatusString != null )
				{
					// An unknown status name makes PlaylistStatus.valueOf throw
					// IllegalArgumentException; statuses other than ERROR_EXPANDING are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf( playlistStatusString );
					switch ( playlistStatus )
					{
						case ERROR_EXPANDING:
							hideRefreshing();
						break;
						default:
						break;
					}
				}
			} // _ERROR
		} // onReceive
	} // PlaylistManagerReceiver

	/**
	 * Reacts to cache service broadcasts. Status changes redraw the list, and deleting an item
	 * that is in this playlist shows a toast. A LOADED report for either of this activity's two
	 * cache files starts a sync pass and redraws, and an error message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			// Accept any status change broadcast
			if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.STATUS_CHANGE".equals( intentAction ) )
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DOWNLOADED".equals( intentAction )
					|| "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals( intentAction ) )
			{
				String downloadedFromURI = intent
						.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI" );
				if ( !( ( downloadedFromURI == null ) || ( downloadedFromURI.length() <= 0 ) ) )
				{
					if ( playlist != null )
					{
						playlist.indexOfUri( downloadedFromURI );
					}
				}
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.DELETED".equals( intentAction ) )
			{
				String fromURI = intent.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FROM_URI" );
				if ( !( ( fromURI == null ) || ( fromURI.length() <= 0 ) ) )
				{
					if ( playlist != null )
					{
						int position = playlist.indexOfUri( fromURI );
						if ( position != -1 )
						{
							Toast.makeText( Podcast28108.this,
									R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
						}
					}
				}
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.LOADED".equals( intentAction ) )
			{
				String cacheFileLoaded = intent
						.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.FILENAME" );
				if ( cacheFileLoaded != null )
				{
					// Only the two files this activity loads, in onStart and on connect, trigger a
					// resync; other cache files are ignored.
					if ( cacheFileLoaded.equals( "audio_cache.dat" ) || cacheFileLoaded.equals( "Podcast28108_cache.dat" ) )
					{
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.CANCELLED".equals( intentAction ) )
			{
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.AudioCache.broadcast.ERROR".equals( intentAction ) )
			{
				String errorMessage = intent
						.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE" );
				// A null or empty message shows nothing.
				if ( !( ( errorMessage == null ) || ( errorMessage.length() <= 0 ) ) )
				{
					Toast.makeText( Podcast28108.this, errorMessage, Toast.LENGTH_LONG ).show();
				}
			}
		} // onReceive
	}

	/**
	 * Updates the list and progress from audio service broadcasts, but only while the service
	 * holds this playlist. STATE_CHANGED redraws the rows, and POSITION_CHANGED moves the seek bar
	 * and time label (to position 0 when the extra is absent). ERROR puts the message in the title
	 * view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();

			// Accept only broadcasts relating to the playlist associated with this
			// activity
			if ( !isPlayingThisPlaylist() )
			{
				return;
			}
			if ( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.STATE_CHANGED".equals( intentAction ) )
			{
				String newPlaybackState = intent
						.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.STATE" );
				int prevPlayerType = intent
						.getIntExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.PLAYER_TYPE", 0 );

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}

			} // STATE_CHANGED
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.POSITION_CHANGED".equals( intentAction ) )
			{
				if ( seekBar != null )
				{
					int position = intent.getIntExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					if ( currentTimeView == null )
					{
						currentTimeView = (TextView) findViewById( R.id.time_current );
					}
					if ( currentTimeView != null )
					{
						currentTimeView.setText( TimeFormatter.formatMillis( position ) );
					}
				}
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( intentAction ) )
			{
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.TRACK_CHANGED".equals( intentAction ) )
			{
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.broadcast.ERROR".equals( intentAction ) )
			{
				String statusMessage = intent.getStringExtra( "com.welmebex.Anasheed_Mishari_Alafasy.extra.ERROR_MESSAGE" );
				if ( statusMessage != null )
				{
					showStatusText( statusMessage );
				}
			} // ERROR
		} // onReceive
	} // AudioServiceReceiver

	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR results and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive( Context context, Intent intent )
		{
			String intentAction = intent.getAction();
			if ( "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".equals( intentAction ) )
			{
			}
			else if ( "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.ERROR".equals( intentAction ) )
			{
			} // ERROR
		} // onReceive
	} // SetRingtoneReceiver

	/**
	 * Background pass that brings this playlist's cache entries in line with the files on disk
	 * and, when the audio service is bound, with what it is playing. It reports whether anything
	 * changed, so onPostExecute can redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		// Taken on the main thread, so onStop clearing the activity's field does not affect a
		// running pass.
		private final AudioCacheService audioCache;

		public CacheSyncTask()
		{
			audioCache = Podcast28108.this.audioCache;
		}

		@Override
		protected Boolean doInBackground( Void... args )
		{
			// The activity's playlist field is read once, on the background thread; audioService
			// is read from the activity field each time it is used.
			Playlist playlist = Podcast28108.this.playlist;
			boolean listNeedsRefresh = false;
			if ( ( playlist != null ) && ( audioCache != null ) )
			{
				// Kept files count as present only when external storage is writable and the file
				// exists; canDownload decides whether queued items are downloaded now.
				boolean isWritable = StorageUtils.isExternalStorageWritable();
				boolean autoDownload = StorageUtils.canDownload();

				// With a service, each item is checked in turn. A kept entry whose file is gone is
				// un-kept, and a downloaded entry not yet kept becomes kept if its file exists or
				// goes back to NONE. A queued remote non-live item starts downloading when
				// allowed, a PLAYING or STREAMING entry that is not the service's current item
				// becomes STOPPED, and the current item takes its state from the service.
				if ( audioService != null )
				{
					boolean playlistIsActive = playlist.isSamePlaylist( audioService.getPlaylist() );
					// An item that never matches is used when this playlist is not active
					AudioItem currentItem = playlistIsActive ? audioService.getCurrentItem()
							: AudioItem.empty();

					int itemCount = playlist.size();
					for ( int i = 0; ( i < itemCount ) && !isCancelled(); ++i )
					{
						AudioItem item = playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String streamUrl = item.uri;
						boolean matchesCurrent = item.isSameAs( currentItem );
						if ( audioCache.hasItem( streamUrl ) )
						{
							CacheItem cacheItem = audioCache.getCacheItem( streamUrl );
							if ( cacheItem.kept )
							{
								if ( !( isWritable && cachedFileExists( audioCache, cacheItem.fileName ) ) )
								{
									audioCache.setItemKept( streamUrl, false );
									listNeedsRefresh = true;
								}
							}
							else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
							{
								if ( isWritable && cachedFileExists( audioCache, cacheItem.fileName ) )
								{
									audioCache.setItemKept( streamUrl, true );
								}
								else
								{
									// File does not exist; revert to not downloaded
									audioCache.setStatus( streamUrl, CacheItem.CacheState.NONE );
								}
								listNeedsRefresh = true;
							}
							CacheItem.CacheState state = cacheItem.state;
							if ( autoDownload && ( state == CacheItem.CacheState.QUEUED ) )
							{
								if ( item.isRemote() && !item.trackType.isLiveStream() )
								{
									audioCache.downloadFile( item.uri, false );
								}
							}
							else if ( ( ( state == CacheItem.CacheState.PLAYING )
									|| ( state == CacheItem.CacheState.STREAMING ) )
									&& ( !playlistIsActive || !matchesCurrent ) )
							{
								// Example: the service has moved on from item 2 to item 4, so item
								// 2's STREAMING entry becomes STOPPED here, while item 4 gets its
								// state below.
								audioCache.setStatus( streamUrl, CacheItem.CacheState.STOPPED );
								listNeedsRefresh = true;
							}
						}
						// The current item is handled even when the cache has no entry for it yet.
						// Its state becomes STREAMING or PLAYING while playing and PAUSED while
						// paused, and is left alone when the service is neither.
						if ( playlistIsActive && matchesCurrent )
						{
							// Ensure the cache state matches the current service state
							CacheItem.CacheState state;
							if ( audioService.isPlaying() )
							{
								if ( audioService.isStreaming() )
								{
									state = CacheItem.CacheState.STREAMING;
								}
								else
								{
									state = CacheItem.CacheState.PLAYING;
								}
							}
							else
							{
								if ( !audioService.isPaused() )
								{
									// continue skips the refresh flag, so a stopped service causes
									// no redraw for this item.
									continue;
								}
								state = CacheItem.CacheState.PAUSED;
							}
							audioCache.setStatus( streamUrl, state );
							listNeedsRefresh = true;
						}
					}
				}
				else
				{
					// Without a service only the file checks run; playback states are not touched.
					int itemCount = playlist.size();
					for ( int i = 0; ( i < itemCount ) && !isCancelled(); ++i )
					{
						AudioItem item = playlist.getItem( i );
						if ( item == null )
						{
							continue;
						}
						String streamUrl = item.uri;
						if ( audioCache.hasItem( streamUrl ) )
						{
							CacheItem cacheItem = audioCache.getCacheItem( streamUrl );
							// A kept entry whose file is still present needs no change and leaves
							// the refresh flag unset.
							if ( cacheItem.kept )
							{
								if ( isWritable && cachedFileExists( audioCache, cacheItem.fileName ) )
								{
									continue;
								}
								audioCache.setItemKept( streamUrl, false );
							}
							else
							{
								// Entries that are neither kept nor downloaded are skipped.
								if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
								{
									continue;
								}
								if ( isWritable && cachedFileExists( audioCache, cacheItem.fileName ) )
								{
									// Tell the cache service the file is available
									audioCache.setItemKept( streamUrl, true );
								}
								else
								{
									// File does not exist; revert to not downloaded
									audioCache.setStatus( streamUrl, CacheItem.CacheState.NONE );
								}
							}
							listNeedsRefresh = true;
						}
					}
				}
			}
			else if ( playlist != null )
			{
				AudioCacheService service = audioCache;
			}
			// The result reaches onPostExecute as listNeedsRefresh.
			return listNeedsRefresh;
		}

		/**
		 * The list is redrawn only when the pass was not cancelled and changed at least one entry.
		 */
		@Override
		protected void onPostExecute( Boolean listNeedsRefresh )
		{
			if ( !isCancelled() )
			{
				if ( listNeedsRefresh )
				{
					if ( recyclerView != null )
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null )
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
