/*
 * Runs a screen that lists audio tracks and lets the user play, pause, step through, shuffle,
 * repeat, download, share or set tracks as ringtones. Playback lives in AudioService and downloads
 * in AudioCacheService. The activity binds to both in onStart and releases them in onStop, and in
 * the same pair of callbacks it registers and unregisters local receivers for player, ringtone and
 * playlist broadcasts. The playlist is either built directly from resource arrays or, for
 * expandable tracks, obtained from Audio258180_PlaylistManager through LOAD, EXPAND and SAVE
 * intents whose results come back as broadcasts. Track details are fetched in the background
 * behind progress dialog 3 and then shown in dialog 2, and ringtone changes pass through
 * write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.mivorio.dev698216.app739285;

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
 * Acts as the click listener for each control button wired in onCreate and as the adapter's
 * item-click and context-menu listener, so taps on buttons and on rows all arrive in the handlers
 * of this class. Shuffle and repeat modes are written to a named preferences file and copied onto
 * both the on-screen playlist and the service's playlist.
 */
public class Audio258180 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnContextMenuListener, PlaylistAdapter.OnItemClickListener
{
    private static boolean enabled = true;

    /**
     * Shared by all instances of the screen; isParentReachable passes it this activity and the key
     * "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Member variables
    private AudioService audioService;
    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so a non-null value means that receiver is currently
     * registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Assigned in an instance initializer further down, so the connection already exists when
     * onStart or playTrack first bind AudioService with it.
     */
    private ServiceConnection playbackConnection;

    /**
     * Set when the cache connection reports the service and set to null in onStop. The
     * context-menu handlers call it directly while it is set and otherwise send an intent to
     * AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheServiceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cache status pass started on each cache-service connection; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask syncTask;
    /**
     * Ringtone request kept across permission prompts. The type is 1 (ringtone), 2 (notification)
     * or 3 (alarm), the same numbers as the context-menu groups and the permission request codes;
     * the index is the playlist position. -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;

    /**
     * Enum defining the media player type
     */
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * The views below are looked up lazily by the setters that use them. onStop sets
     * trackTitleView and seekBar to null and playTrack drops trackTitleView, so they are found
     * again against the current layout the next time they are needed.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text written to the title view, kept even when the view is missing. It is saved as
     * StatusText and compared with the no_track string to decide whether the title may be replaced
     * or blanked.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on first use by showToast and reused afterwards, so successive messages update one
     * toast object rather than creating a new one each time.
     */
    private Toast toast = null;

    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means the accent color has not been read yet; onCreate then fetches it from AppInfo. It
     * is also used to get the app name for share texts.
     */
    int accentColor = -1;
    /**
     * activeColor tints the playback controls and lit mode indicators, inactiveColor the unlit
     * indicators. Both start at a fixed value and are recomputed by applyToolbarColors at the end
     * of onCreate and again whenever a toolbar swatch arrives.
     */
    private int activeColor = -0x20000001;
    private int inactiveColor = -0x20000001;

    // Request to bind to AudioService
    private boolean serviceBound = false;
    /**
     * Set when a bind call is issued and cleared on unbind. Together with serviceBound it keeps
     * onStart from binding twice and tells onStop that a binding exists to release, even if
     * onServiceConnected has not run yet.
     */
    private boolean serviceBindRequested = false;

    /**
     * Each option flag gates both the matching context-menu entry in onContextMenu and its handler
     * in onContextItemSelected.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is forced visible or removed
     * from the menu.
     */
    private boolean shareMenuEnabled = true;

    // View to show track information in a dialog box
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's text. It is captured from the view in
     * onSaveInstanceState, applied again in onPrepareDialog when a description is shown, and reset
     * to 0 whenever fresh details are displayed.
     */
    int trackInfoScrollY;
    /**
     * Values shown by dialog 2. onPrepareDialog hides the heading, divider and text of any row
     * whose value is null or empty. fillTrackInfo writes them, and they are saved and restored
     * with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Values the other screens' helpers read from the tags (the genre, the title in the tags); they
     * are kept but not shown.
     */
    String trackInfoGenre;
    String trackInfoTagTitle;
    /**
     * Item whose details are being fetched while dialog 3 is up. It is saved under
     * GettingTrackInfo so the fetch can start again after re-creation, and cleared once a result,
     * an error or a cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * Loader currently fetching track details; cancelled when dialog 3 is cancelled or the
     * activity is destroyed, and set to null once its result is handled.
     */
    TrackInfoTask infoTask;
    /**
     * HTML last delivered by the live-stream loader. isNewHtml compares against it, and it is
     * saved and restored under LastBad7Html.
     */
    volatile String lastHtml;

    // Blink TextView
    private boolean blinkVisible = false;
    /**
     * Each run shows the current-time view when blinkVisible is true and hides it otherwise, then
     * flips the flag, so successive runs alternate the view on and off. startBlinking and
     * stopBlinking start and stop the BlinkTask that runs it; a paused player starts it.
     */
    private BlinkTask blinker = new BlinkTask(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread. showTrackInfo and the dialog-3 error paths use it to move dialog work
     * there.
     */
    private final Handler handler = new Handler();

    // Plays new track when player is fully initialized
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra (-1 when absent) and autoPlayPending
     * asks for track 0 instead. Either is acted on once both a playlist and the bound service
     * exist, in refreshList or onServiceConnected, and cleared after use.
     */
    private boolean autoPlayPending;
    private CacheCallbacks cacheCallbacks;
    /**
     * List shown on screen. onCreate may build it from resources; otherwise it stays null until a
     * manager broadcast delivers one, and onServiceConnected may replace it with the service's own
     * instance of the same playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefresh keeps the refresh action in the options menu and is set only from the expandable
     * check; startProgressWhenReady records a progress request made before the menu existed;
     * playlistExpandable says the tracks go through the playlist manager. All three are saved and
     * restored.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean playlistExpandable;
    /**
     * Set when the framework asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * True while dialog 2 is meant to be on screen. Its OK button and cancel clear it, it is saved
     * and restored, and in onCreate it makes the saved playlist be requested with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * Updates the seek bar to show the media currently playing
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Reposts itself every 1000 ms only while the service reports playing, so a pause or
            // stop ends the loop at the next run. refreshPlayerUi starts it; it stops early if the
            // service reference or seek bar is gone.
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the time text then falls back to 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Rescheduled on the seek bar's own message queue, so it runs on the main thread
                // like the view updates it makes.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio258180_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Delegates to the shared checker with this activity and the key "material".
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Candidate parent screens come from the activity_000_classes string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Loads ads again after the superclass's own delayed-load handling; the looked-up view is not
     * kept.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Order matters here: the controls stub is inflated before its buttons are looked up, the
     * layout manager is set before anything can restore the list scroll, and saved flags are read
     * back before they decide how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Setup toolbar title
        setToolbarTitle(R.string.Audio258180_activity_title);

        // The controls come from a stub. NO_ID as inflated id leaves the inflated root with the id
        // from its own layout; if inflation returns nothing the stub is hidden.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The guards keep any button reference that already exists and look up only the missing
        // ones; each found button routes clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Set up the view used to display the Audio playlist
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getAccentColor(this);
        }

        boolean showingInfo;
        // Reads back what onSaveInstanceState stored. A saved GettingTrackInfo item counts as
        // showing info, so together with ShowingTrackInfo it forces the max age of 0 below; when
        // the framework restores dialog 3, onPrepareDialog starts that fetch again.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Only a non-null saved title is written back; otherwise the view keeps its layout
            // text until the service reports one.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        // Check intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, meaning no track should start on its own.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is idle the playlist is produced now; while it is busy, its pending
        // broadcast will deliver the list to PlaylistManagerReceiver instead.
        if (!Audio258180_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio258180_track_types, R.array.Audio258180_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Max age is 0 while track info is shown or pending, one day otherwise (24 * 60 *
                // 60 * 1000 = 86,400,000 ms). The manager answers with PLAYLIST_LOADED, which
                // adopts the list, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
                loadPlaylistIfStale(showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Plain playlists are built straight from the four resource arrays under the fixed
                // id Audio258180/playlist_0, with the stored shuffle and repeat modes, and shown
                // at once. The same id is used by expandPlaylist, so isSamePlaylist can match both
                // forms.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio258180/playlist_0";
                playlistBuilder.loadFromResources(this, R.array.Audio258180_track_files, R.array.Audio258180_track_titles, R.array.Audio258180_track_descriptions, R.array.Audio258180_track_types);
                playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.activityClassName = getClass().getName();
                playlist = playlistBuilder.build();

                refreshList();
            }
        }
        else
        {
            // With the manager busy, only a fresh start recomputes the two flags; after
            // re-creation the restored values stand. An expansion in progress shows the refresh
            // progress, or defers it until the menu exists.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio258180_track_types, R.array.Audio258180_track_files);
            }
            if (Audio258180_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdManager.loadAds();

        // Remember the current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Stores the display rotation at creation in lastRotation.
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the colors from the toolbar theme until a swatch is
        // available.
        applyToolbarColors(-1);
    }

    /**
     * Rebuilt whenever the menu is created. The share action is forced onto the toolbar or
     * removed, and the refresh action stays only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            // Keeping the refresh item lets expandRefreshAction show progress on it. A progress
            // request made before the menu existed is honoured now, which also clears
            // startProgressWhenReady.
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills dialog 2 from the stored fields or, for dialog 3, starts the background request for
     * pendingItem. Because this runs each time a managed dialog is shown, a re-shown progress
     * dialog always issues a new request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Each row below follows one rule: a null or empty value hides its heading,
                // divider and text; otherwise the text is set and all three become visible. An
                // empty title falls back to the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() == 0)
                    {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    if (textView != null)
                    {
                        textView.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable so the text has
                            // been laid out first; only a dialog with a description restores the
                            // scroll.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3:
            {
                // Copied to a final local so the callbacks keep the item even after pendingItem is
                // cleared or replaced.
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    // Live streams get station figures from a DataLoader fetch. Other items get
                    // metadata from an asset descriptor or from a URL task. Every callback ends in
                    // showTrackInfo, except the asset's, which is MetadataTrackInfoCallback.
                    if (item.type.isLiveStream())
                    {
                        // Live stream: fetch the station status
                        if (isNewHtml(item.uri))
                        {
                            // A new fetch runs only when isNewHtml reports the uri differs from
                            // lastHtml; otherwise the dialog opens with LoadResult.empty(), which
                            // fillTrackInfo handles like having no result.
                            pendingItem = item;
                            DataLoaderListener callback = new DataLoaderListener()
                            {
                                @Override
                                public void onDataLoaded(String html, LoadResult result)
                                {
                                    lastHtml = html;
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onDataLoadError()
                                {
                                    showTrackInfo(item, null);
                                }
                            };

                            // Kept in infoTask so cancelling dialog 3 or destroying the activity
                            // can cancel the loader. On success lastHtml is updated before
                            // showTrackInfo builds the dialog; on error the dialog shows only the
                            // item's own fields.
                            DataLoader loader = new DataLoader(callback);
                            infoTask = loader;
                            loader.execute(new String[] {item.uri});
                        }
                        else
                        {
                            // Same HTML info as before
                            showTrackInfo(item, LoadResult.empty());
                        }
                        // Ends handling for live streams so they never reach the asset or URL
                        // branches.
                        break;
                    }

                    pendingItem = item;
                    MetadataLoaderListener callback = new MetadataLoaderListener()
                    {
                        @Override
                        public void onMetadataLoaded(LoadResult result)
                        {
                            showTrackInfo(item, result);
                        }

                        @Override
                        public void onMetadataLoadError()
                        {
                            showTrackInfo(item, null);
                        }
                    };

                    // Request metadata
                    if (item.isAsset())
                    {
                        // Asset items are read from the app's assets through a file descriptor
                        // handed to the loader.
                        MetadataLoader loader = new MetadataLoader(new MetadataTrackInfoCallback(this, item));
                        infoTask = loader;

                        try
                        {
                            String itemFilename = item.uri;
                            // The playlist is still null while a restored screen waits for
                            // its manager; the file name is then opened as it is.
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an
                            // empty folder name is treated like a null one.
                            String path = folderName != null && !"".equals(folderName) ? folderName + "/" + itemFilename : itemFilename;
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException ioEx)
                        {
                            // A missing asset aborts the request: infoTask and pendingItem are
                            // cleared at once, and on the main thread dialog 3 is removed and a
                            // toast names the track.
                            ioEx.printStackTrace();

                            infoTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_get_track_info, item.title));
                                    }
                                });
                            }
                        }
                        break;
                    }

                    // Other items are fetched by URL and report through the callback defined
                    // above.
                    UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                    infoTask = urlInfoTask;
                    urlInfoTask.execute(new String[] {item.uri});
                }
                else
                {
                    // No item to fetch: the progress dialog is removed in a later main-thread
                    // turn, since it is still being prepared at this point.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and OFF or any unlisted repeat
     * mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;

                    case OFF:
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave this false, so after the mode change the selection is also passed
        // to the superclass; repeat entries count as handled only when a playlist exists.
        boolean actionPerformed = false;
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    actionPerformed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    actionPerformed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    actionPerformed = true;
                }
                break;

            // Stop goes to the service as a start intent carrying its own stop action.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                actionPerformed = true;
                break;

            // Refresh stores the list position, then rebuilds the playlist through the manager and
            // shows progress until PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                actionPerformed = true;
                break;

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                actionPerformed = true;
                break;

            case R.id.share:
            {
                // The share text prefers the service: its now-playing text, unless it is the
                // no_track placeholder, formatted with listening_to, then a space and the current
                // item's shareable URL. Example: now playing "Song" with URL u gives
                // listening_to("Song") + " " + u. Without a loaded track the list's current item
                // is described instead.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl())
                    {
                        if (text.length() > 0)
                        {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                }


                // Fallback when nothing could be described: listening_to formatted with the app
                // name.
                if (text.length() == 0)
                {
                    String appName = AppInfo.getAppName(this, accentColor);
                    text = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            }
            actionPerformed = true;
            break;
        }

        if (actionPerformed)
        {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reconnects what onStop released: the playback binding, the cache binding, the three
     * receivers and the player views. The player mode is re-read from preferences on every start.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested)
        {
            // The flag is set before bindService so another onStart before the connection callback
            // does not bind a second time; the START action carries PLAYER_TYPE 0.
            serviceBindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev698216.app739285.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to AudioCacheService; onStop unbinds it. Once connected it gets this screen's cache
        // file and CacheSyncTask brings the list's cache status up to date.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Registered with LocalBroadcastManager, so only broadcasts sent through the same
        // in-process manager arrive.
        if (audioReceiver == null)
        {
            // Create a receiver to receive state change messages from AudioService
            IntentFilter stateFilter = new IntentFilter("com.mivorio.dev698216.app739285.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.mivorio.dev698216.app739285.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.mivorio.dev698216.app739285.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.mivorio.dev698216.app739285.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev698216.app739285.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, stateFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Create a receiver to receive state change messages from SetRingtoneService
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev698216.app739285.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev698216.app739285.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            // Create a receiver to receive state change messages from the PlaylistManager
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Aligns the seek bar, times, title and buttons with the service; if audioService is null
        // this shows the no-track state until onServiceConnected refreshes again.
        refreshPlayerUi();
    }

    /**
     * Only expandable playlists react. Ads are reset, then a manager status of EXPANDED expands
     * again and SAVED reloads with a one-day max age (86,400,000 ms); any other status leaves the
     * list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resetAds();
            PlaylistStatus status = Audio258180_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the keys onCreate reads back. The info dialog's scroll offset is read from the view
     * at this moment, so a restored dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle instanceState)
    {
        super.onSaveInstanceState(instanceState);

        // Only a pending item is stored; a missing key reads back as null, which means no fetch to
        // resume.
        if (pendingItem != null)
        {
            instanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        instanceState.putString("LastBad7Html", lastHtml);
        instanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                instanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        instanceState.putString("TrackInfoTitle", trackInfoTitle);
        instanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        instanceState.putString("TrackInfoArtist", trackInfoArtist);
        instanceState.putString("TrackInfoYear", trackInfoYear);
        instanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        instanceState.putString("TrackInfoDescription", trackInfoDescription);
        instanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        instanceState.putBoolean("NeedRefreshAction", needRefresh);
        instanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        instanceState.putString("StatusText", statusText);
    }

    /**
     * The list position and player state are written on every pause, so the next refreshList can
     * scroll back to the same row.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        // Save position
        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels a running info loader and clears the pending item so no fetch resumes, then drops
     * the service reference before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the scrolling position of the list for the current playlist.
     */
    private void saveListState()
    {
        // Stores the first fully visible row, with NO_POSITION (for example an empty list)
        // becoming 0, plus the playlist's player state name and current index in this activity's
        // own preferences file. restoreListScroll reads listIndex back.
        if (layoutManager != null)
        {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously and returns only after the values are stored.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the scrolling position of the list for the current playlist.
     */
    private void restoreListScroll()
    {
        // Scrolls to the saved row, or to 0 (the top) when nothing was saved; skipped while the
        // layout manager is missing.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Gets a SharedPreferences object tied to this specific activity.
     *
     * @return a tied SharedPreferences object.
     */
    private SharedPreferences getPrefs()
    {
        // A named file shared by every instance of this screen, separate from the getPreferences
        // file used for the list position; it holds PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.mivorio.dev698216.app739285.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Loads the shuffle mode for the current playlist from preferences.
     *
     * @return the shuffle mode for the current playlist
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // SEQUENTIAL is the default name, so with a preferences object present the result is
            // never null. A stored name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return result;
    }

    /**
     * Gets the shuffle mode, falling back to the playlist or the service when none is saved.
     *
     * @return the shuffle mode for the current playlist
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // loadShuffleMode returns null only without a preferences object, so the fallbacks to the
        // playlist, then the service, then SEQUENTIAL apply only in that case.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Loads the repeat mode for the current playlist from preferences.
     *
     * @return the repeat mode for the current playlist
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode result = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // OFF is the default name, so with a preferences object present the result is never
            // null; an unknown stored name makes valueOf throw.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return result;
    }

    /**
     * Gets the repeat mode, falling back to the playlist or the service when none is saved.
     *
     * @return the repeat mode for the current playlist
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // As with shuffle, the fallbacks to the playlist, the service and OFF apply only when no
        // preferences object was available.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Releases what onStart acquired: an expandable playlist is saved unless a save is already
     * running, the cache pass is cancelled, both services are unbound, the receivers are
     * unregistered and view references dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio258180_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            // The pass checks isCancelled between items, so cancelling stops it at the next item;
            // cacheService is set to null just below.
            syncTask.cancel(true);
            syncTask = null;
        }

        // Stop using AudioCacheService; the menu actions then reach it by intent.
        unbindService(cacheConnection);
        // The cache binding is released unconditionally because onStart binds the cache service on
        // every start; until the next binding, menu actions reach the service by intent.
        cacheServiceBound = false;
        cacheService = null;

        // Stop listening to AudioService
        if (serviceBound || serviceBindRequested)
        {
            // A binding is unbound here once requested, whether or not onServiceConnected has
            // reported it.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // Unregistering and nulling each receiver lets onStart create and register a fresh one
        // next time.
        if (audioReceiver != null) {
            // Stop receiving state changes from AudioService
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            // Stop receiving state changes from SetRingtoneService
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            // Stop receiving state changes from PlaylistManager
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up view references
        trackTitleView = null;
        seekBar = null;

        // Hides any refresh progress and clears a deferred request to show it.
        collapseRefreshAction();
    }

    /**
     * Invoked when an item in the context menu is selected.
     *
     * @param item the selected MenuItem
     *
     * @return true if the item is handled, false if not
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Item selected in list context menu
        int pos = item.getItemId();
        // The item id carries the list position, because onContextMenu adds each entry with the
        // position as its id; the group id then selects the action.
        if (pos != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Groups 1 to 3 set the track as ringtone, notification or alarm sound.
                    // Without write-settings access the user is asked first and sent to the system
                    // screen; with it, the storage permission step in setRingtoneWithPermission
                    // follows. The group number travels on as the request type.
                    if (ringtoneOptionEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(1, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, pos);
                        }
                    }
                    break;

                case 2:
                    if (notificationOptionEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(2, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, pos);
                        }
                    }
                    break;

                case 3:
                    if (alarmOptionEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(3, pos);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, pos);
                        }
                    }
                    break;

                // Share: describeTrack builds the text; a missing playlist or item becomes a
                // toast, and the send activity starts only when an intent was built.
                case 4:
                    if (shareOptionEnabled)
                    {
                        int stringResId = 0;
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(pos);
                            if (selectedItem != null)
                            {
                                String text = describeTrack(selectedItem);
                                if (text.length() == 0)
                                {
                                    String appName = AppInfo.getAppName(this, accentColor);
                                    text = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                stringResId = R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            stringResId = R.string.error_no_playlist;
                        }

                        if (stringResId != 0)
                        {
                            Toast.makeText(this, stringResId, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Track info: the item is parked in pendingItem and dialog 3 is shown, whose
                // preparation starts the fetch.
                case 6:
                {
                    // Show track info
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // Download and play: the cache service is given the track's uri and, as its
                // autoplay intent, a PendingIntent for an AudioService PLAY of this position with
                // this playlist's id. The play intent also carries a PendingIntent that asks the
                // manager to load the saved playlist file.
                case 11:
                {
                    // Download the track and play it when done
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets a fresh request code from IdGenerator;
                            // PendingIntents that differ only in their extras would otherwise be
                            // treated as the same one.
                            int intentId = IdGenerator.next();
                            String trackTitle = selectedItem.title;
                            Intent intent = new Intent("com.mivorio.dev698216.app739285.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev698216.app739285.extra.TRACK_INDEX", pos);
                            intent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                intent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYLIST_MANAGER_PREFIX", Audio258180_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                intent.putExtra("com.mivorio.dev698216.app739285.extra.TITLE", trackTitle);
                            }

                            Intent loadPlaylistIntent = Audio258180_PlaylistManager.createLoadIntent(this, "Audio258180_playlist.json");
                            intent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, intentId, intent, 0);

                            if (autoPlayIntent != null)
                            {
                                // When bound, the service is called directly; otherwise the same
                                // request goes as a DOWNLOAD intent with AUTOPLAY true, started
                                // through the application context.
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(selectedItem.uri, false, true, autoPlayIntent);
                                }
                                else
                                {
                                    Intent audioCacheServiceIntent = new Intent("com.mivorio.dev698216.app739285.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", selectedItem.uri);
                                    audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY", true);
                                    audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(audioCacheServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Download only: the same two routes as above, with AUTOPLAY false and no autoplay
                // intent.
                case 12:
                {
                    // Download selected item
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(selectedItem.uri);
                            }
                            else
                            {
                                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev698216.app739285.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", selectedItem.uri);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.AUTOPLAY", false);
                                startService(audioCacheServiceIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound service; without a binding the choice does
                // nothing.
                case 13:
                {
                    // Cancel current download
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            cacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15:
                    playTrack(pos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service is playing this playlist and the
                // position is its current track; retries are reset and resume disabled before the
                // intent is sent.
                case 16:
                    // Pause playback if it's the current track, otherwise ignore
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop playback if it's the current track, otherwise ignore
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                    {
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Clear position: for the current track of the playing playlist the service seeks
                // to 0; for that track and any other, the cache service's stored size for its uri
                // is set to 0 when bound. The list redraws after the seek or after a size reset.
                case 18:
                    // Clear the playback position
                    boolean doNotifyDataSetChanged = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                        {
                            audioService.retryCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getItemUri(pos), 0);
                            }
                            doNotifyDataSetChanged = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getItemUri(pos), 0);
                                doNotifyDataSetChanged = true;
                            }
                        }

                        if (doNotifyDataSetChanged)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Clear cache: deleted directly when bound, otherwise through a DELETE intent to
                // AudioCacheService.
                case 19:
                {
                    // Clear cache
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(selectedItem.uri);
                            }
                            else
                            {
                                Intent audioCacheServiceIntent = new Intent("com.mivorio.dev698216.app739285.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                audioCacheServiceIntent.putExtra("com.mivorio.dev698216.app739285.extra.FROM_URI", selectedItem.uri);
                                startService(audioCacheServiceIntent);
                            }
                        }
                    }
                    break;
                }

                // Unlisted groups go to the superclass, while every listed group returns true even
                // when its guard skipped the work.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Lower-cases the screen type and adds a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Invoked when a List item is clicked.
     *
     * @param position the position of the item clicked
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other position is played.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the no_track
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Zeroes the seek bar and the current time; the bar is looked up again if onStop dropped it.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Starts blinking the current time.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the current time from blinking.
     */
    private void stopBlinking()
    {
        // The blinker is stopped only when the time view is known, and the view is then left
        // visible whichever phase the blink was in.
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dispatches the control buttons by view id. Play, pause, stop and the step buttons reach the
     * service through start intents carrying its actions; shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int componentId = view.getId();
            if (componentId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is handed this playlist before the play intent, so the track
                    // index refers to it; without a playlist index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev698216.app739285.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev698216.app739285.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (componentId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (componentId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (componentId == R.id.prev)
            {
                // While the service plays this playlist the step goes to the service; otherwise
                // only the on-screen selection moves and the list redraws. Without a playlist a
                // toast reports it.
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (componentId == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (componentId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (componentId == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Every entry uses the row position as its id and its action number as group id, which
     * onContextItemSelected reads back. Only valid positions get a menu; a missing item keeps the
     * generic header and drops the info entry.
     */
    @Override
    public void onContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs phone hardware, as decided by hasPhoneService.
            if (ringtoneOptionEnabled && hasPhoneService())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // Only tracks that the download handlers accept get the download and cache entries.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_clear_cache);
            }
            // Play, pause, stop and clear position are always offered; pause and stop do nothing
            // unless the row is the service's current track.
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_clear_position);
        }
    }

    /**
     * Builds share text from the title, followed in parentheses by whichever of artist, album and
     * shoutcastTitle are present, comma-separated, then the uri when shareable. Example: title
     * "Song", artist "A", no album, shoutcastTitle "S" gives "Song (A, S)". An empty title uses
     * only the uri; the result always goes through listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistName = item.artist;
                String albumName = item.album;
                String shoutcastTitle = item.shoutcastTitle;

                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasShoutcastTitle = (shoutcastTitle != null && shoutcastTitle.length() > 0);

                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title stays as it is.
                if (hasArtistName || hasAlbumName || hasShoutcastTitle)
                {
                    trackTitle += " (";

                    if (hasArtistName)
                    {
                        trackTitle += artistName;

                        if (hasAlbumName)
                        {
                            trackTitle += ", " + albumName;
                        }

                        if (hasShoutcastTitle)
                        {
                            trackTitle += ", " + shoutcastTitle;
                        }
                    }
                    else
                    {
                        if (hasAlbumName)
                        {
                            trackTitle += albumName;

                            if (hasShoutcastTitle)
                            {
                                trackTitle += ", " + shoutcastTitle;
                            }
                        }
                        else
                        {
                            if (hasShoutcastTitle)
                            {
                                trackTitle += shoutcastTitle;
                            }
                        }
                    }

                    trackTitle += ")";
                }

                // A space separates title and uri only when the title is non-empty.
                if (item.hasShareableUrl())
                {
                    text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + item.uri;
                }
                else
                {
                    text = trackTitle;
                }
            }
            else
            {
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A missing TelephonyManager counts as having phone service; only an explicit PHONE_TYPE_NONE
     * reports false.
     */
    private boolean hasPhoneService()
    {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            result = true;
        }

        return result;
    }

    /**
     * Maps RingtoneManager types to display names for error messages; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringResId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(stringResId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, item found at the position, not
     * a live stream, and phone hardware when the target is the ringtone. Each failure shows a
     * toast and stops; otherwise SetRingtoneService gets the item, the playlist folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);

                        String errorMessage = getString(R.string.unable_to_set_live_stream, ringtoneName);
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev698216.app739285.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev698216.app739285.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev698216.app739285.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String ringtoneName = getRingtoneTypeName(ringtoneType);

            String errorMessage = getString(R.string.unable_to_set_no_external_storage, ringtoneName);
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Selects the position on the playlist and reads the item from the adapter. Only when both the
     * item and the service exist does the service get this playlist and a PLAY for the position;
     * otherwise only the selection changes.
     */
    private void playTrack(int position)
    {
        AudioItem item = null;

        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev698216.app739285.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropped so the next setTrackTitle looks the view up again.
            trackTitleView = null;
            // Without a live binding the same play intent is also used to bind, and the connection
            // callback refreshes the UI; with one, the UI is refreshed straight away.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Tints the player controls. activeColor goes to play, pause, prev, next, the title and both
     * times; inactiveColor, derived from the theme and activeColor, goes to the shuffle and repeat
     * indicators, which the indicator updaters retint by mode later.
     */
    private void applyToolbarColors(int toolbarSwatchColor)
    {
        // -1 means no swatch color: use the toolbar theme's color
        if (toolbarSwatchColor == -1)
        {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // If the theme attribute is missing, activeColor keeps its previous value.
            if (themeResId != 0)
            {
                toolbarSwatchColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, themeResId));
                activeColor = toolbarSwatchColor;
            }
        }
        else
        {
            activeColor = toolbarSwatchColor;
        }

        // inactiveColor falls back to activeColor when the toolbar theme attribute is absent.
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, themeResId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null)
        {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null)
        {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * The toolbar swatch colors the controls bar background when it is not -1; the palette swatch,
     * or -1 for none, decides the control tints.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int paletteSwatchColor)
    {
        if (toolbarSwatchColor != -1)
        {
            toolbarColor = toolbarSwatchColor;

            LinearLayout musicControlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsBar != null)
            {
                musicControlsBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(paletteSwatchColor);
    }

    /**
     * Creates the managed dialogs: 2 is the track info dialog around an inflated audio_track_info
     * view, 3 the indeterminate progress shown while details load.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog result = null;
        switch (id)
        {
            case 2:
            {
                // Kept so onPrepareDialog can fill the rows and onSaveInstanceState can read the
                // scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not recorded as showing on the next save.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                result = dialogBuilder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress cancels the loader, forgets the item and removes
                        // the dialog so the next request creates a fresh one; with no loader set
                        // nothing else happens.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }

    /**
     * With a real result the title gains two line breaks and the stream title when that is
     * non-empty, and trackInfoShoutcast lists online or offline status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. With null or LoadResult.empty() only
     * the title is set. Artist, album and year are always blank, so dialog 2 hides those rows.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast;

        if (result != null && result != LoadResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            if (result.getStreamTitle().length() > 0)
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getStreamTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Station online/offline status;current listeners;peak listeners;max listeners;bitrate
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // Request state is cleared on the calling thread; the dialog work is posted to the main
        // thread: remove the progress, fill the fields, reset the scroll and show dialog 2.
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the argument is non-null and differs from lastHtml; null never counts as new.
     */
    private boolean isNewHtml(String newHtml)
    {
        return newHtml != null && !newHtml.equals(lastHtml);
    }

    /**
     * Called by the track info callbacks once dialog 3 is gone: the request is over, so the loader
     * and its item are dropped and nothing resumes after rotation.
     */
    void resetTrackInfo()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Called once the track info fields are filled: new texts open at their top, not at the
     * position saved for the last ones.
     */
    void updateTrackInfoText()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Puts the info view of an earlier dialog 2 back at its top. onPrepareDialog scrolls it only
     * when a description is shown, so without this it would keep the last track's position. It
     * does not read the fields, so callers run it before or after filling them.
     */
    void prepareTrackInfo()
    {
        if (trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * A file counts as cached only while the cache service is bound and the name is non-empty; the
     * path comes from the service.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the on-screen playlist and separately to the service's playlist, then
     * updates the indicator and stores the name under PLAYLIST_MODE. The service's list is
     * reshuffled only when there is no on-screen list or the two orders differ. A non-empty
     * toastMessage is shown last.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        // Set in current list
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null)
        {
            // Set in playing list, if different from current
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !audioPlaylist.hasSameOrder(playlist)))
            {
                audioPlaylist.shuffle();
            }
        }

        // Set shuffle indicators
        updateShuffleIndicator(shuffleMode);

        // Set in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Writes the mode to the service, the on-screen playlist, the indicator and REPEAT_MODE in
     * preferences, in that order; each missing target is skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // Set first in playing playlist if it exists
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        // Set in current list
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Set indicators
        updateRepeatIndicator(repeatMode);

        // Set in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only retints the current image with activeColor; SEQUENTIAL or any other mode
     * restores the shuffle icon in inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both ending in
     * activeColor; OFF and other modes show the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters and applies them to the indicators.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    // Defines callbacks for service binding, passed to bindService()
    {
        // An instance initializer, so the connection exists before any lifecycle callback binds
        // with it. On connect it takes the AudioService instance from the LocalBinder, refreshes
        // the player views, reconciles the two playlists and runs any pending autoplay.
        playbackConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // We've bound to the AudioService, cast the IBinder and get the service instance
                LocalBinder binder = (LocalBinder) service;
                audioService = (AudioService) binder.serviceRef.get();
                serviceBound = true;

                refreshPlayerUi();

                // A service already paused on this playlist starts the time blinking straight
                // away.
                if (audioService != null && isPlayingPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }

                if (playlist != null && audioService != null)
                {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    // A missing or empty service playlist is replaced by this one, without
                    // starting playback.
                    if (audioPlaylist == null || audioPlaylist.size() == 0)
                    {
                        // There's no audio in the service. Set audio service playlist to our new playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setResumeEnabled(false);
                    }
                    else
                    {
                        // There's an audio service playlist
                        if (playlist.isSamePlaylist(audioPlaylist))
                        {
                            // For the same playlist the service's instance is adopted, so both
                            // sides hold one object and selection or state changes made by either
                            // show in the other; the adapter is pointed at it too.
                            playlist = audioPlaylist;
                            audioService.retryCount = 0;
                            audioService.setResumeEnabled(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(audioPlaylist);
                            }
                        }
                    }

                    // Autoplay runs only when a playlist exists; an explicit track number takes
                    // precedence over autoPlayPending.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                updateModeIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; audioService keeps its last value.
                serviceBound = false;
            }
        };
    }

    /**
     * True only when the service and the playlist both exist and isSamePlaylist matches them.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result = false;
        if (audioService != null)
        {
            result = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        }

        return result;
    }

    /**
     * Updates the state of player buttons based on the current state.
     *
     * @param isPlaying true if the player is playing, false if no
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause is shown and play hidden only while playing this screen's playlist; in every other
        // case play is shown.
        boolean isSamePlaylist = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {

            if (isSamePlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {

            if (isSamePlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The request is stored first so the permission callbacks can find it. Without storage
     * permission, a rationale dialog or the system prompt follows, using the request type (1 to 3)
     * as request code; with it, the type maps to a RingtoneManager type, the ringtone is set at
     * once and the pending request cleared.
     */
    private void setRingtoneWithPermission(int requestType, int position)
    {
        pendingRequestType = requestType;
        pendingRequestIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show permission request
                                        ActivityCompat.requestPermissions(Audio258180.this,
                                                new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestIndex = -1;
        }
    }

    /**
     * Write-settings access needs granting only from API 23 (M); older versions always report
     * true.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, handled in
     * onActivityResult; negative or cancel drop the stored request.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        pendingRequestType = type;
        pendingRequestIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev698216.app739285"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write settings screen
        if (requestCode == 50)
        {
            // Returning from the settings screen resumes the stored request through the storage
            // permission step, or drops it if access is still missing.
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 && pendingRequestIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestType, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone types from setRingtoneWithPermission; a grant sets the
     * stored position as that type. Every code, granted or not, clears the stored request at the
     * end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies AudioService broadcasts to the player views; each broadcast is ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev698216.app739285.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.STATE");
                intent.getIntExtra("com.mivorio.dev698216.app739285.extra.PLAYER_TYPE", 0);
                // The STATE extra is a PlaybackState name. Preparing shows the now-playing text
                // and zeroes the time; Stopped resets the bar and blanks the title unless it reads
                // no_track; Playing refreshes every view; Paused starts blinking. The list redraws
                // after every state change.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev698216.app739285.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // 0 when the extra is missing.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev698216.app739285.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev698216.app739285.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // Blank the text when stopped, unless it already shows "No Track"
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev698216.app739285.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev698216.app739285.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev698216.app739285.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives broadcasts from SetRingtoneService
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev698216.app739285.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev698216.app739285.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives broadcasts from the PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist with the stored modes;
         * NOT_LOADED starts an expansion; ERROR with status ERROR_EXPANDING ends the progress
         * display.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist is replaced: the service takes the new list only if
                // it is bound and either has no playlist or holds the same playlist as the one on
                // screen.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio258180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The preference-backed modes read above override whatever modes the loaded
                    // list carries.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Hands the adopted playlist back to the manager's SAVE action.
                    savePlaylist();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file: the tracks are expanded from the resource arrays, and the
                // manager saves them afterwards.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same update rule as for PLAYLIST_LOADED, without a save, since the expand
                // request already asked the manager to save.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio258180_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Ends the progress display whether or not a playlist came back.
                collapseRefreshAction();
                return;
            }

            // Only ERROR reaches the body; PLAYLIST_SAVED needs no handling.
            if (!"com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws for a status name that matches no constant.
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both receiver callers set playlist to newPlaylist first, so matches compares the
        // service's list with the new one. When they differ but share the playlist id, the
        // service's current track is located in the new list and selected; a list with another id
        // is left untouched. The player state is then copied and the service takes the new list.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Example: if the service's index 4 still holds its current item, index 4 is
                    // selected in the new list. If the index is -1 or holds another item, the new
                    // list is searched by item and then by uri; if neither finds it, index stays
                    // -1 and nothing is selected.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent, which names only the file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.action.SAVE",
                null, this, Audio258180_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", "Audio258180_playlist.json");
        Audio258180_PlaylistManager.setCurrentPlaylist(playlist);

        startService(serviceIntent);
    }

    /**
     * Asks the manager to load the saved file, passing maxAge in milliseconds; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistIfStale(long maxAge)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.action.LOAD",
                null, this, Audio258180_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", "Audio258180_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Puts a playlist built with this screen's id and current modes into the manager's
     * current-playlist slot, then asks the manager to fill it from the four resource arrays and
     * save it to the file. The refresh progress shows until PLAYLIST_EXPANDED or an expansion
     * error arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev698216.app739285.Audio258180.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio258180_PlaylistManager.class);

        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio258180/playlist_0";
        playlistBuilder.refreshMode = Playlist.RefreshMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityClassName = getClass().getName();
        Audio258180_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILES_RES_ID", R.array.Audio258180_track_files);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio258180_track_titles);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio258180_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio258180_track_types);
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.FILENAME", "Audio258180_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev698216.app739285.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, or swaps its
     * playlist, then restores the saved scroll position and, if the service is bound, runs any
     * pending autoplay.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio258180));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreListScroll();

        if (playlist != null && audioService != null)
        {
            boolean switchPlaylists = false;
            if (autoPlayTrack >= 0)
            {
                switchPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a service that is playing, or paused on this list, is left alone.
                // autoPlayTrack is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && switchPlaylists))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                switchPlaylists = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && switchPlaylists))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending: return without touching autoPlayPending.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in startProgressWhenReady, which
     * onCreateOptionsMenu honours and onSaveInstanceState stores.
     */
    private void expandRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and fills each player view from the service when it plays this
     * playlist; otherwise resets everything to the no-track state and redraws the list. The seek
     * listener is installed again on each call, and the one-second progress loop starts only while
     * playing.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is known yet or the stored
                    // text is null or still no_track, so any other shown text, such as an error
                    // message, stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // Set status text
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int trackDuration = audioService.getDuration();
                    // -1 means an unknown duration, shown as 0:00.
                    if (trackDuration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(trackDuration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // Not implemented
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // Not implemented
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while this playlist is playing; with a
                        // bound service the time text follows the drag in either case.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Defines callbacks for binding to the AudioCacheService
     **/
    {
        // On connect the service is pointed at the shared audio_cache.dat file, entries from this
        // screen's own Audio258180_cache.dat are merged into it, and a CacheSyncTask pass is
        // started with this activity attached.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                LocalBinder binder = (LocalBinder) service;
                cacheService = (AudioCacheService) binder.serviceRef.get();
                cacheServiceBound = true;

                cacheService.setCurrentFile("audio_cache.dat");

                cacheService.mergeAndDeleteCache("Audio258180_cache.dat");

                syncTask = new CacheSyncTask();
                syncTask.activity = Audio258180.this;
                syncTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                cacheServiceBound = false;

                cacheCallbacks = null;
            }
        };
    }

    /**
     * Brings the cache status of the playlist's items up to date with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the creator before execute; the pass reads the activity's playlist and services
         * from its background thread.
         */
        Audio258180 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Walks the playlist until cancelled and returns whether any cache entry changed. With
            // the player bound it reconciles pin state, queued downloads and play status; without
            // it only pin state.
            boolean statusUpdated = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean available = NetworkState.isAvailable();
                boolean downloadsAllowed = NetworkState.allowsDownloads();
                if (activity.audioService != null)
                {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingTrack = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isPlayingTrack = item.isSameAs(playingTrack);
                            if (activity.cacheService.hasCacheEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A pinned entry is unpinned when the network is reported
                                    // unavailable or its file is gone. A DOWNLOADED entry becomes
                                    // pinned when the network is available and its file exists,
                                    // and otherwise goes back to NONE.
                                    if (!(available && activity.isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        // The cached file is missing
                                        activity.cacheService.setItemPinned(url, false);
                                        statusUpdated = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheItemKind.DOWNLOADED)
                                {
                                    if (available && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.NONE);
                                    }

                                    statusUpdated = true;
                                }

                                // status comes from the cacheItem fetched above. QUEUED entries
                                // are requested again when downloads are allowed and the item is
                                // downloadable; PLAYING or STREAMING entries that are not the
                                // playing track become STOPPED.
                                CacheItem.CacheItemKind status = cacheItem.status;
                                if (downloadsAllowed && status == CacheItem.CacheItemKind.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.requestDownload(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheItemKind.PLAYING
                                        || status == CacheItem.CacheItemKind.STREAMING)
                                        && (!isPlayingPlaylist || !isPlayingTrack))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.STOPPED);
                                    statusUpdated = true;
                                }
                            }

                            // The playing track is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped player leaves it as set above.
                            if (isPlayingPlaylist && isPlayingTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.PLAYING);
                                    }
                                    statusUpdated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.PAUSED);
                                    statusUpdated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasCacheEntry(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.pinned)
                                {
                                    // Entries whose file is present with the network available are
                                    // skipped; others are unpinned.
                                    if (available && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    // The cached file is missing
                                    activity.cacheService.setItemPinned(url, false);
                                }
                                else
                                {
                                    // Unpinned entries matter only when DOWNLOADED: pinned when
                                    // the file is present, otherwise reset to NONE.
                                    if (cacheItem.status != CacheItem.CacheItemKind.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (available && activity.isCachedFilePresent(cacheItem.fileName))
                                    {
                                        activity.cacheService.setItemPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheItemKind.NONE);
                                    }
                                }

                                statusUpdated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return statusUpdated;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list redraws only for an uncancelled pass that changed something.
            Boolean statusUpdated = (Boolean)result;
            if (!isCancelled() && statusUpdated)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

}
