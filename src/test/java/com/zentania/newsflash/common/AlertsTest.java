/*
 * Tests the alerting side of the app under Robolectric, covering the custom-provider poll,
 * provider offers, alert delivery, the floating bubble, the test article and the alarm sound
 * service. Each test gets the Application, its Api store and a shadow of the notification manager,
 * and clears Zentania's static instance so no bubble carries over between tests. Broadcasts are
 * sent straight to CommonBroadcastReceiver and the main looper is drained after each one. When the
 * receiver works asynchronously, finished() reads its pending result to learn when it is done.
 */
package com.zentania.newsflash.common;

import android.app.*;
import android.content.*;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.sdk.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import feedly.FeedlyStreamServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {

    /**
     * Broadcast actions for the custom-provider poll and the provider offer.
     */
    static final String POLL = "com.newsflashapp.usnews.evt1", OFFER = "com.zentania.newsflash.common.evt6";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private Api api;
    private ShadowNotificationManager notes;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Api is a shared instance over the app's stored settings, so all tests read and write the
        // same store.
        api = Api.getInstance(ApplicationContext.get(app));
        notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        shadowOf(app).grantPermissions(android.Manifest.permission.VIBRATE);
        // Process-wide
        ReflectionHelpers.setStaticField(Zentania.class, "instance", null);
    }

    private void send(String action) {
        app.sendBroadcast(new Intent(action).setClass(app, CommonBroadcastReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    /**
     * The receiver is expected to use goAsync; its pending result's future is done once the
     * broadcast work has finished.
     */
    private boolean finished() {
        BroadcastReceiver receiver = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof CommonBroadcastReceiver).findFirst().get().broadcastReceiver;
        return shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().isDone();
    }

    /** The poll (15 min) comes before the start-up's offer (1 h). */
    private boolean pollScheduled() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        return POLL.equals(shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());
    }

    private Notification note() {
        return notes.getAllNotifications().get(0);
    }

    private String title() {
        return note().extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void pollingSavesAlertsAndReschedulesNewArticlesOnce() throws Exception {
        // Without custom providers it finishes at once
        send(POLL);
        // With no custom providers, the poll finishes at once and schedules nothing.
        assertTrue(finished());
        assertFalse(pollScheduled());
        FeedlyStreamServer feedly = FeedlyTest.startFeedly(app);
        try {
            ProviderData provider = new ProviderData();
            provider.id = provider.channelId = "c1";
            provider.feedId = FeedlyTest.writeFeed(tmp);
            provider.setProviderName("My Feed");
            api.addCustomProvider(provider);
            // Two polls: the second finds no entries newer than the stored times, which is why
            // only one notification exists afterwards.
            for (int i = 0; i < 2; i++) {
                send(POLL);
                FeedlyTest.await(this::finished);
            }
        } finally {
            // Stops the server even when a poll throws, so a failure does not leave it running for
            // later tests.
            feedly.stop();
        }
        assertEquals(3, api.getAllArticles().size());
        // The newest entry is two days after T1; both the crawled time and the latest article time
        // of c1 are set to it.
        long newest = FeedlyTest.T1 + 2 * FeedlyTest.DAY;
        assertEquals(newest, api.getLatestProviderCrawledTime("c1"));
        assertEquals(newest, api.getLatestArticleTime("c1"));
        assertTrue(pollScheduled());
        assertEquals(1, notes.size());
        // The alert shows the newest article's title, with the feed name as its text.
        assertEquals("E3", title());
        assertEquals("My Feed", note().extras.getString(Notification.EXTRA_TEXT));
    }

    private void install(String packageName) {
        shadowOf(app.getPackageManager()).addPackage(packageName);
    }

    @Test
    public void offerRecommendsFirstFoundChannelNotEnabledAndOpensTheApp() {
        // The first offer has nothing installed to recommend.
        send(OFFER);
        install("com.cnn.mobile.android.phone");
        ProviderData cnn = new ProviderData();
        // The custom provider's id is the hash of CNN's feed string, so CNN counts as already
        // added and is not recommended.
        cnn.id = String.valueOf("feed/http://rss.cnn.com/rss/cnn_topstories.rss".hashCode());
        api.addCustomProvider(cnn);
        send(OFFER);
        install("bbc.mobile.news.uk");
        api.setShouldOfferProviders(false);
        // With offers turned off, even an installed BBC app gives no recommendation and no
        // notification.
        send(OFFER);
        assertNull(api.getRecommendedProvider());
        assertEquals(0, notes.size());
        api.setShouldOfferProviders(true);
        send(OFFER);
        assertEquals("BBC News", api.getRecommendedProvider().getProviderName());
        // Once offers are back on, BBC is recommended and the notification, when tapped, opens
        // Settings.
        assertEquals(app.getString(R.string.offer_title, "BBC News"), title());
        assertEquals(Settings.class.getName(), shadowOf(note().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    private ZentaniaMiniApp bubble() {
        return Zentania.getInstance(app).getMiniApp(api.getLastZentaniaMiniAppId());
    }

    @Test
    public void alertShowsBubbleSoundsVibratesAndRecords() {
        // With overlay permission the alert goes to the bubble, so no notification is posted.
        ShadowSettings.setCanDrawOverlays(true);
        api.setShouldSoundNotification(true);
        api.setShouldVibrate(true);
        // Starts at 3 so the assertion below can show that a delivered alert resets the skipped
        // count to 0.
        api.setNumberOfSkippedNotifications(3);
        long before = System.currentTimeMillis();
        Common.alert(app, "Title", "Text", null);
        assertEquals("Title", bubble().text);
        assertEquals(0, notes.size());
        assertEquals(AlarmPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertTrue(api.getLastNotificationTime() >= before);
        assertEquals(0, api.getNumberOfSkippedNotifications());
    }

    @Test
    public void alertIsSilentWhenOffAndOnlyCountedWithinFrequency() {
        // An alert while notifications are off is neither shown nor counted, as the skipped count
        // of 1 below shows.
        api.setShouldShowNotifications(false);
        Common.alert(app, "Off", "Text", null);
        api.setShouldShowNotifications(true);
        api.setNotificationFrequency(60);
        // The last alert was 50 s ago, inside the 60 frequency, so "Soon" is skipped and counted;
        // after 61 s, "Later" is shown and the count goes back to 0.
        api.setLastNotificationTime(System.currentTimeMillis() - 50000);
        Common.alert(app, "Soon", "Text", null);
        assertEquals(0, notes.size());
        assertEquals(1, api.getNumberOfSkippedNotifications());
        api.setLastNotificationTime(System.currentTimeMillis() - 61000);
        Common.alert(app, "Later", "Text", null);
        assertEquals("Later", title());
        assertEquals(0, api.getNumberOfSkippedNotifications());
    }

    @Test
    public void bubbleIsCreatedWithStoredLooksThenUpdatedAsSet() {
        api.setBubbleSize(50);
        api.setIconOpacity(80);
        api.setShouldShowOnLockScreen(false);
        // The bubble takes its size, opacity and lock-screen setting from the stored values when
        // it is first made.
        Common.showZentaniaBubble("First", false, api, app, 1);
        assertTrue(Common.isZentaniaBubbleExists(app));
        assertEquals(50, bubble().size);
        assertEquals(80, bubble().opacity);
        assertFalse(bubble().showOnLockScreen);
        Common.showZentaniaBubble("Second", true, api, app, 2);
        // The second call, with its true flag, adds its 2 to the badge (1 + 2 = 3) but leaves the
        // text as "First".
        assertEquals(3, bubble().notificationBadgeNumber);
        assertEquals("First", bubble().text);
        ShadowSettings.setCanDrawOverlays(true);
        // Bringing Settings to the front clears the bubble's badge back to 0.
        Robolectric.buildActivity(Settings.class).setup(); // the app's screen comes to the front
        assertEquals(0, bubble().notificationBadgeNumber);
        // Badges and text off, text forced
        api.setShouldShowBubbleBadge(false);
        api.setShouldShowNotificationText(false);
        // With badges and text turned off, the badge stays 0 and the text is null; the extra true
        // argument in the next call forces the text anyway.
        Common.showZentaniaBubble("Hidden", false, api, app, 5);
        assertEquals(0, bubble().notificationBadgeNumber);
        assertNull(bubble().text);
        Common.showZentaniaBubble("Forced", false, api, app, 1, true);
        assertEquals("Forced", bubble().text);
    }

    @Test
    public void testArticleIsSavedAlertedAndOpensInReaderOnTap() {
        // Saves the test article and alerts with its title; no overlay permission is granted, so
        // the alert is a notification.
        Common.generateTestArticle(app);
        String title = app.getString(R.string.test_article_title);
        assertEquals(title, api.getAllArticles().get(0).title);
        assertEquals(title, title());
        // The system hands a manifest receiver a restricted wrapper of the app's context
        new CommonBroadcastReceiver().onReceive(new ContextWrapper(app), shadowOf(note().contentIntent).getSavedIntent());
        // Tapping the notification opens ReaderActivity, with the article URL passed in the "url"
        // extra.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.test_article_url), started.getStringExtra("url"));
    }

    private ShadowService play(Uri playable, ShadowMediaPlayer[] player) {
        // Registers a 500 ms duration for the source and captures the player's shadow when it is
        // created, then starts the service once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, playable), new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);
        return shadowOf(Robolectric.buildService(AlarmPlayer.class).create().startCommand(0, 1).get());
    }

    @Test
    public void alarmPlayerPlaysStoredSoundAtStoredVolumeThenStops() {
        api.setVolumeLevel(40);
        ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowService service = play(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), player);
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        // The stored volume level of 40 is expected as a player volume of 0.4.
        assertEquals(0.4f, player[0].getLeftVolume(), 0.001f);
        assertFalse(service.isStoppedBySelf());
        // Advancing the clock 1 s passes the 500 ms duration, so playback has ended and the
        // service stops itself.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(service.isStoppedBySelf());
        // The custom sound, or none when it cannot be played
        api.setSoundCode(2);
        Uri custom = Uri.parse("content://media/7");
        api.setCustomSound(custom);
        play(custom, player);
        assertEquals(custom, player[0].getSourceUri());
        // media/8 has no registered media info, so it cannot be played and the service stops at
        // once.
        api.setCustomSound(Uri.parse("content://media/8"));
        assertTrue(play(custom, player).isStoppedBySelf());
    }
}
