/*
 * Tests what Api stores and decides around app start and user settings. This covers version
 * records, the what's-new, update and rate prompts, A/B values, fixed and custom providers,
 * languages, default location, channels picked from installed apps and browser history, and offer
 * and poll alarms. State lives in the "prf1" shared preferences, under keys that start with K. The
 * helpers read and write those keys directly, set the install time, and look up scheduled alarms
 * by action. Geocoder is shadowed to return a chosen address, and a small ContentProvider stands
 * in for the browser's bookmarks when a test registers it. Times come from the real clock, so they
 * are compared within a minute.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.*;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.*;
import android.net.Uri;
import android.provider.Browser;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.*;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the Geocoder shadow below for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApiStartupTest.GeocoderShadow.class)
public class ApiStartupTest {

    /** Api makes a Geocoder per call: each answers with this address. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Set by locate() before each lookup; static because Api makes its own Geocoder each time.
         */
        static Address address;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            return Collections.singletonList(address);
        }
    }

    /** The browser's bookmarks provider: one table of url, bookmark (1/0) and visits. */
    public static class BrowserProvider extends ContentProvider {
        /**
         * Static so that visit() can insert rows into the same database the provider queries.
         */
        static SQLiteDatabase db;

        @Override public boolean onCreate() {
            // A null path gives an in-memory database, which lasts only while it is open.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE bookmarks (url TEXT, bookmark INTEGER, visits INTEGER)");
            return true;
        }
        @Override public Cursor query(Uri u, String[] columns, String where, String[] args, String order) {
            // The Uri is ignored; every query goes to the single bookmarks table.
            return db.query("bookmarks", columns, where, args, null, null, order);
        }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public int delete(Uri u, String w, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    /**
     * K is the prefix of every preference key read here, followed by a short code such as "27" or
     * "66_17001".
     */
    private static final String K = "com.newsflashapp.usnews.gnrlprf", OFFER = "com.zentania.newsflash.common.evt6";
    private static final long MIN = 60000L, HOUR = 60 * MIN;
    /**
     * Built once per test instance from Robolectric's Application; api() fetches the shared Api
     * for it on each call.
     */
    private final ApplicationContext app = ApplicationContext.get(RuntimeEnvironment.getApplication());

    private Api api() { return Api.getInstance(app); }
    private SharedPreferences prefs() { return app.getSharedPreferences("prf1", 0); }
    private static long now() { return System.currentTimeMillis(); }
    private static int dialogs() { return ShadowDialog.getShownDialogs().size(); }
    private static Activity activity() { return Robolectric.buildActivity(Activity.class).setup().get(); }
    /**
     * 0 when the key is absent.
     */
    private long stored(String key) { return prefs().getLong(K + key, 0); }
    /**
     * commit() writes synchronously, so Api sees the new value on its next read.
     */
    private void store(String key, long value) { prefs().edit().putLong(K + key, value).commit(); }

    /** Api reads the real clock: its times are checked to within a minute. */
    private static void near(long expected, long actual) {
        assertTrue(expected + " ~ " + actual, Math.abs(expected - actual) < MIN);
    }

    private void installedAt(long time) {
        // Changes the install time that the package manager reports for this app, which the prompt
        // rules below depend on.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = time;
    }

    /**
     * Returns the first scheduled alarm whose intent has the given action, or null if there is
     * none.
     */
    private ScheduledAlarm alarm(String action) {
        for (ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        }
        return null;
    }

    private static ProviderData custom(String id, String name, int type) {
        ProviderData data = new ProviderData();
        // One id fills id, channelId, sourceId and domain, so a single string serves every lookup
        // and domain match.
        data.id = data.channelId = data.sourceId = data.domain = id;
        data.type = type;
        data.setProviderName(name);
        return data;
    }

    @Test
    public void firstStartRecordsVersionsAndFirstOpen() {
        // The app's start-up has already stored these records by the time the test runs.
        assertEquals(30, prefs().getInt(K + "38", 0));
        assertEquals(30, prefs().getInt(K + "43", 0));
        assertEquals(35, prefs().getInt(K + "40", 0));
        assertEquals("3.0", api().getOriginalVersion());
        near(now(), api().getFirstOpenTime());
        assertTrue(prefs().getBoolean(K + "73", false));
        // A fresh install gets the what's-new flag but no dialog within its first hour.
        assertTrue(api().getShowWhatsNew());
        // Installed one minute ago, inside the first hour, so no dialog is shown, yet the flag is
        // still cleared.
        installedAt(now() - MIN);
        api().showWhatsNew(activity());
        assertEquals(0, dialogs());
        assertFalse(api().getShowWhatsNew());
    }

    @Test
    public void upgradeShowsWhatsNewOnceAndKeepsRecords() {
        // Pretends to be an earlier install: records under keys 38, 43, 45 and 59 are stored
        // before onCreate runs again.
        prefs().edit().putInt(K + "38", 40).putInt(K + "43", 28).putString(K + "45", "2.8")
                .putLong(K + "59", 1234L).commit();
        app.onCreate();
        Api api = api();
        // The stored values survive the restart and are not overwritten by fresh-install values.
        assertEquals(40, prefs().getInt(K + "38", 0));
        assertEquals("2.8", api.getOriginalVersion());
        assertEquals(1234L, api.getFirstOpenTime());
        assertEquals(28, api.getLastWhatsNewVersionCode());

        // Installed 30 days ago, so the dialog shows, with its text listing Version 3.0.
        installedAt(now() - 30 * 24 * HOUR);
        api.showWhatsNew(activity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("Version 3.0"));
        // A second call shows nothing more, so the count stays at 1.
        api.showWhatsNew(activity());
        assertEquals(1, dialogs());
    }

    @Test
    public void topicsFollowSelectionAndMigrationRunsOnce() {
        FirebaseMessaging fcm = FirebaseMessaging.getInstance();
        api().setIsProviderEnabled("nbc", true);
        api().migrateToFirebase();
        // Enabling nbc subscribes no topic here, because the migration already ran at start-up
        // (flag 73 is true).
        assertFalse(fcm.getSubscribedTopics().contains("nbc"));

        fcm.subscribeToTopic("fox");
        api().setIsProviderEnabled("time", true);
        // Clearing flag 73 makes the migration run once more.
        prefs().edit().putBoolean(K + "73", false).commit();
        api().migrateToFirebase();
        // retainAll keeps only the fixed provider ids, so the check covers exactly the enabled
        // ones, nbc and time, and fox's subscription is gone.
        Set<String> topics = new TreeSet<>(fcm.getSubscribedTopics());
        topics.retainAll(Providers.providerIds);
        assertEquals(new TreeSet<>(asList("nbc", "time")), topics);
        assertTrue(prefs().getBoolean(K + "73", false));
    }

    @Test
    public void updateDialogOncePerIntervalUntilCaughtUp() {
        Activity activity = activity();
        Api api = api();
        api.setUpdateDialogVersion("3.0.1");
        api.showUpdateDialogIfNeeded(activity);
        assertEquals(1, dialogs());
        near(now(), api.getLastUpdateMessageTime());
        // Key 27 holds the last time the update message was shown. At a minute under 3 hours ago
        // no new dialog appears; at a minute over, one does.
        store("27", now() - 3 * HOUR + MIN);
        api.showUpdateDialogIfNeeded(activity);
        assertEquals(1, dialogs());
        store("27", now() - 3 * HOUR - MIN);
        api.showUpdateDialogIfNeeded(activity);
        assertEquals(2, dialogs());

        // Once the update version equals the running 3.0, no dialog appears and the stored version
        // is cleared to "".
        api.setUpdateDialogVersion("3.0");
        store("27", 0);
        api.showUpdateDialogIfNeeded(activity);
        assertEquals(2, dialogs());
        assertEquals("", api.getUpdateDialogVersion());
    }

    @Test
    public void rateRequestAfterTwoWeeksAndSixHoursApart() {
        Api api = api();
        long twoWeeks = 14 * 24 * HOUR;
        // One minute short of two weeks since install gives no request; one minute past gives one.
        installedAt(now() - twoWeeks + MIN);
        assertFalse(api.shouldShowRateRequest());
        installedAt(now() - twoWeeks - MIN);
        assertTrue(api.shouldShowRateRequest());
        // The same rule applies to the last request, with six hours in place of two weeks.
        api.setLastRateRequestTime(now() - 6 * HOUR + MIN);
        assertFalse(api.shouldShowRateRequest());
        api.setLastRateRequestTime(now() - 6 * HOUR - MIN);
        assertTrue(api.shouldShowRateRequest());
        // Turning the request off wins over both time rules.
        api.setShouldShowRateRequest(false);
        assertFalse(api.shouldShowRateRequest());
    }

    @Test
    public void abValueIsTheDefaultOfItsTypeOnly() {
        Api api = api();
        // With no A/B type set, these are the plain defaults.
        assertEquals(51, api.getIconOpacity());
        assertEquals(0, api.getNotificationFrequency());
        api.setABTestingType("Icon Opacity");
        api.setABTestingValue("80");
        // A fresh Api is built to observe the opacity change; the frequency is unaffected because
        // the A/B type is Icon Opacity.
        assertEquals(80, new Api(app).getIconOpacity());
        assertEquals(0, api.getNotificationFrequency());
        // A value that is not a number falls back to the default of 51.
        api.setABTestingValue("dim");
        assertEquals(51, new Api(app).getIconOpacity());

        api.setABTestingType("Notification Frequency");
        api.setABTestingValue("120");
        assertEquals(120, api.getNotificationFrequency());
    }

    @Test
    public void fixedProvidersEnableWhenKnownStampOnChange() {
        Api api = api();
        api.setIsProviderEnabled("nbc", true);
        // An unknown id is ignored, so only nbc becomes selected.
        api.setIsProviderEnabled("unknown", true);
        assertEquals(Collections.singleton("nbc"), api.getSelectedFixedProviders().keySet());
        // A null id counts as not enabled.
        assertFalse(api.getIsProviderEnabled(null));
        api.setLatestPushReceivedTime("nbc", 5L, true);
        // Enabling nbc again leaves its stamp at 5, and the call with false below sets it to 6.
        api.setIsProviderEnabled("nbc", true);
        assertEquals(5L, api.getLatestPushReceivedTime().getLong("nbc", 0));
        api.setLatestPushReceivedTime("nbc", 6L, false);
        assertEquals(6L, api.getLatestPushReceivedTime().getLong("nbc", 0));
        api.setIsProviderEnabled("nbc", false);
        assertFalse(api.getIsProviderEnabled("nbc"));
        // Disabling nbc removes its stamp entirely.
        assertFalse(api.getLatestPushReceivedTime().contains("nbc"));
    }

    @Test
    public void customProvidersAddRemoveReplaceTrimAndName() {
        Api api = api();
        // Type 2 counts as a Facebook provider and type 3 as a Twitter provider, as the two
        // has-checks show.
        api.addCustomProvider(custom("c1", "Zeta Page", 2));
        assertTrue(api.hasFbProviders());
        api.addCustomProvider(custom("c2", "Alpha Feed", 3));
        // A second add with an id already present is ignored, so c2 keeps the name "Alpha Feed".
        api.addCustomProvider(custom("c2", "Ignored", 0));
        assertTrue(api.hasTwitterProviders());
        assertEquals("Zeta Page", api.getChannelName("c1"));
        api.setIsProviderEnabled("nbc", true);
        // Names from custom and fixed providers are merged and sorted alphabetically.
        assertEquals(asList("Alpha Feed", "NBC News", "Zeta Page"), api.getSelectedProvidersNames());

        api.replaceFbProviderId("c1", "page2");
        // Fresh Api instances show that replacing, removing and setting are all written to
        // storage.
        assertEquals("page2", new Api(app).getCustomProvider("c1").sourceId);
        api.removeCustomProvider("c2");
        assertFalse(new Api(app).hasTwitterProviders());
        api.setCustomProviders(Collections.singletonList(custom("c3", "Three", 0)));
        assertEquals(Collections.singleton("c3"), new Api(app).getCustomProviders().keySet());

        Hashtable<String, ProviderData> many = new Hashtable<>();
        for (int i = 0; i < 130; i++) many.put("p" + i, custom("p" + i, "P", 0));
        // 130 providers are trimmed to 120.
        assertEquals(120, api.trimCustomProviders(many).size());
    }

    @Test
    public void languagesFromCountryElseSystem() {
        // Changes the JVM default locale, which the system-language fallback below reads.
        Locale.setDefault(Locale.FRANCE);
        Api api = api();
        assertEquals(asList("en"), api.getLanguageByCountry("US"));
        // A lowercase country code works too.
        assertEquals(asList("fr"), api.getLanguageByCountry("fr"));
        assertEquals("fr", api.getUserDefaultLanguage());
        api.setUserLanguages(asList("de", "fr"));
        // The system language is used when it is among the user's languages; otherwise the first
        // user language, de, is used.
        assertEquals("fr", api.getUserDefaultLanguage());
        api.setUserLanguages(asList("de", "it"));
        assertEquals("de", api.getUserDefaultLanguage());
    }

    private static LocationData place(String name, double lat, double lon, String state) {
        LocationData data = new LocationData();
        data.name = name;
        data.state = state;
        data.latitude = lat;
        data.longitude = lon;
        return data;
    }

    private String locate(String country, String state, double lat, double lon, List<LocationData> db) {
        GeocoderShadow.address = new Address(Locale.US);
        GeocoderShadow.address.setCountryCode(country);
        GeocoderShadow.address.setAdminArea(state);
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return api().getDefaultLocation(location, db);
    }

    @Test
    public void defaultLocationStateOnlyElseNearest() {
        List<LocationData> db = asList(place("NY", 40.71, -74.0, "New York"), place("LA", 34.05, -118.24, "California"),
                place("SF", 37.77, -122.42, "California"), place("Houston", 29.76, -95.36, "Texas"));
        // Only one place is in New York state, so NY is chosen even though the position is near
        // Houston.
        assertEquals("NY", locate("US", "New York", 29.7, -95.3, db));
        // Two places are in California, so the nearer one wins: SF at 37.77, -122.42 is closer to
        // 38.5, -121.5 than LA.
        assertEquals("SF", locate("US", "California", 38.5, -121.5, db));
        // No place is in Ohio, so the nearest of all wins: Houston is about 2.8 degrees away,
        // closer than any other.
        assertEquals("Houston", locate("US", "Ohio", 32.0, -97.0, db));
        // A country other than US gives no location, and so does a null location.
        assertNull(locate("CA", "Ontario", 43.7, -79.4, db));
        assertNull(api().getDefaultLocation(null, db));
    }

    private static void visit(String url, int bookmark, int visits) {
        BrowserProvider.db.execSQL("INSERT INTO bookmarks VALUES (?, ?, ?)", new Object[]{url, bookmark, visits});
    }

    @Test
    public void channelsByInstalledAppBookmarkOrTopTenVisits() {
        PackageInfo fox = new PackageInfo();
        fox.packageName = "com.foxnews.android";
        shadowOf(app.getPackageManager()).installPackage(fox);
        List<ProviderData> channels = asList(Providers.providersByKey.get("fox"),
                custom("cnn.com", "", 0), custom("bbc.co.uk", "", 0), custom("nyt.com", "", 0));
        // No browser provider on this device: only installed apps count.
        assertEquals(channels.subList(0, 1), api().getDefaultEnabledChannels(channels));

        Robolectric.setupContentProvider(BrowserProvider.class, Browser.BOOKMARKS_URI.getAuthority());
        // A bookmark counts even with 0 visits, and cnn.com matches the edition.cnn.com host.
        visit("http://edition.cnn.com/world", 1, 0);
        for (int i = 0; i < 9; i++) visit("http://site" + i + ".org/", 0, 5 + i);
        // Nine sites with 5 to 13 visits plus bbc with 4 make the top ten, so bbc is in and nyt,
        // with 1 visit, is the eleventh and left out.
        visit("http://www.bbc.co.uk/news", 0, 4);
        visit("http://nyt.com/", 0, 1); // eleventh most visited
        assertEquals(channels.subList(0, 3), api().getDefaultEnabledChannels(channels));
        // Closing frees the in-memory table; a later onCreate makes a new one.
        BrowserProvider.db.close();
    }

    @Test
    public void alarmsKeptUnlessDueOrAskedSooner() {
        Api api = api();
        ScheduledAlarm offer = alarm(OFFER);
        // Start-up schedules the offer an hour out and stores the same time under key 66_17001.
        near(now() + HOUR, offer.triggerAtTime);
        assertEquals(offer.triggerAtTime, stored("66_17001"));
        // A stored time 50 minutes out lies within the hour, so it is kept.
        long kept = now() + 50 * MIN;
        api.setNextAlarmTime(17001, kept);
        api.startOfferProviders();
        assertEquals(kept, stored("66_17001"));
        // A time 4 minutes out counts as due and one 2 hours out is later than the hour asked;
        // both are replaced by now plus one hour, and the alarm matches.
        for (long due : new long[]{now() + 4 * MIN, now() + 2 * HOUR}) {
            api.setNextAlarmTime(17001, due);
            api.startOfferProviders();
            near(now() + HOUR, stored("66_17001"));
            assertEquals(stored("66_17001"), alarm(OFFER).triggerAtTime);
        }
        api.setShouldOfferProviders(false);
        api.setNextAlarmTime(17001, 0);
        api.startOfferProviders();
        // With offers off the stored 0 stays; the default -1 proves that the key exists.
        assertEquals(0, prefs().getLong(K + "66_17001", -1));

        api.startCustomProvidersPolling();
        // With no custom providers, polling schedules no alarm; once one is added, the poll is due
        // in 15 minutes.
        assertNull(alarm("com.newsflashapp.usnews.evt1"));
        api.addCustomProvider(custom("c1", "Custom", 0));
        api.startCustomProvidersPolling();
        near(now() + 15 * MIN, alarm("com.newsflashapp.usnews.evt1").triggerAtTime);
    }
}
