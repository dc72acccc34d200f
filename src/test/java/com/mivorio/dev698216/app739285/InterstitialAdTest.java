/*
 * Checks that the ad manager shows an interstitial as an alert dialog about a second after a
 * screen appears, starts a pause request to AudioService while it shows, and starts a resume
 * request for the paused item when the dialog's positive button closes it. AdManager and
 * AppSettings are static, so every test resets ads before and after, and the network map is
 * cleared first. TestHost binds the services and closes the screen and services after each test.
 * startedService drains the started-service queue to find the first intent with a given action.
 */
package com.mivorio.dev698216.app739285;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Interstitial ads over the AppBrain stand-in: shown a short while after the
 * screen shows, pausing playing audio until closed; then the rules (network switch, reset, resume
 * only what was paused, a failed load).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest
{
    /**
     * Joined with the action, broadcast and extra names below, this must give the app's full
     * intent strings exactly, or no intent will match.
     */
    private static final String PREFIX = "com.mivorio.dev698216.app739285.";

    private Application app;
    /**
     * Starts empty, so tearDown can hand TestHost.close a list even in tests that bind no
     * services.
     */
    private List<ServiceController<? extends Service>> services = new ArrayList<ServiceController<? extends Service>>();
    /**
     * A new test instance is made per test, so this is null in tearDown unless the test opened a
     * screen.
     */
    private ActivityController<? extends Activity> screen;

    @Before
    public void noAdLoaded()
    {
        // AdManager and AppSettings live as long as the process, here across tests.
        AdManager.resetAds();
        AppSettings.getInstance().adNetworkEnabled.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown()
    {
        TestHost.close(screen, services);
        AdManager.resetAds();
    }

    @Test
    public void adShowsShortlyAfterTheScreenAndPausesAudioUntilClosed()
    {
        services = TestHost.bindServices();
        screen = Robolectric.buildActivity(Audio258180.class).setup();
        // Runs only the tasks already due on the main looper, so the dialog scheduled for later
        // has not appeared yet.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Moving the main looper clock on by one second is enough for the delayed ad to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ad.isShowing());
        assertEquals(AudioService.class.getName(), startedService(PREFIX + "audio.action.PAUSE_IF_PLAYING").getComponent().getClassName());

        // AudioService pauses the track that was playing and says so.
        AudioItem item = new AudioItem("audio/tone_a.wav", "Tone A", null, AudioItem.TrackType.ASSET);
        // The STATE_CHANGED broadcast with state "Paused" and the item tells the ad side what was
        // paused, so the close below can resume that same item.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", "Paused").putExtra(PREFIX + "extra.AUDIO_ITEM", item));
        close(ad);

        // The resume request carries the very instance that was broadcast, hence assertSame rather
        // than assertEquals.
        Intent resume = startedService(PREFIX + "audio.action.PLAY_IF_PAUSED");
        assertSame(item, resume.getParcelableExtra(PREFIX + "extra.AUDIO_ITEM"));
    }

    @Test
    public void adsFollowTheNetworkSwitchAndReset()
    {
        screen();
        AppSettings.getInstance().adNetworkEnabled.put("appbrain", false);
        AdManager.loadAds();
        AdManager.loadAds();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        AppSettings.getInstance().adNetworkEnabled.put("appbrain", true);
        AdManager.loadAds();
        // After the reset, one loadAds shows nothing and the next one shows the dialog, so the ad
        // loaded before the reset was dropped.
        AdManager.resetAds();
        AdManager.loadAds();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AdManager.loadAds();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void closingResumesNothingWhenNothingWasPlaying()
    {
        screen();
        AdManager.loadAds();
        // As in the test above, the first call loads and the second shows, and showing asks for a
        // pause even with nothing playing.
        AdManager.loadAds();
        assertNotNull(startedService(PREFIX + "audio.action.PAUSE_IF_PLAYING"));

        close(ShadowAlertDialog.getLatestAlertDialog());
        // No "Paused" state was broadcast, so closing has nothing to resume and starts no resume
        // request.
        assertNull(startedService(PREFIX + "audio.action.PLAY_IF_PAUSED"));
    }

    @Test
    public void failedLoadIsReportedAndPausesNothing()
    {
        Activity activity = screen();
        AppBrainInterstitial interstitial = new AppBrainInterstitial();
        AppBrainInterstitial.initialize(app);
        // The load request reports true once it has started.
        assertTrue(interstitial.loadAd(activity));

        // What the SDK calls when the load fails.
        interstitial.a(3);
        // After the failure callback the ad is not ready, showAd declines, and the empty
        // started-service queue shows that no pause was requested.
        assertFalse(interstitial.isAdReady());
        assertFalse(interstitial.showAd(activity));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Interstitial failed to load (network 1)", ShadowLog.getLogsForTag("InterstitialHelperBase").get(0).msg);
    }

    private Activity screen()
    {
        // A plain Activity binds no services, so AdManager is given this screen directly.
        screen = Robolectric.buildActivity(Activity.class).setup();
        AdManager.setActivity(screen.get());
        return screen.get();
    }

    private static void close(AlertDialog ad)
    {
        // The click dismisses the dialog; idling then runs the posted dismissal and any resume
        // request before isShowing is checked.
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ad.isShowing());
    }

    /**
     * The first service started since the last call with the given action; null when none was.
     */
    private static Intent startedService(String action)
    {
        // The wanted action is the receiver of equals, so an intent without an action gives false
        // instead of throwing.
        return TestHost.startedService(intent -> action.equals(intent.getAction()));
    }
}
