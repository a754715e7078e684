/*
 * Keeps the app's persistent state and shared behavior behind one lazily created instance per
 * process. Each PersistentData field is its own store, opened by name in the constructor: a
 * general settings store read and written through fixed keys, plus keyed stores for provider
 * selection, saved and deleted articles, custom providers and several per-provider timestamps.
 * Article saves trim the saved and deleted stores once they pass 100 entries, and record each
 * dropped article's publish time per provider. Provider catalogs come from a bundled JSON resource
 * and CSV assets, filtered by the stored country and languages. Alarms are scheduled only when a
 * stored next-alarm time allows it, and links go to in-app handlers, an internal reader, the
 * Facebook app or a browser, optionally after an interstitial ad.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Browser;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import com.fasterxml.jackson.jr.ob.JSON;
import com.newsflashapp.usnews.R;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.BuildConfig;
import com.zentania.newsflash.ProviderUtils;
import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;
import com.zentania.newsflash.common.datasets.ReferrerData;
import com.zentania.newsflash.common.dialogs.UpdateDialog;
import com.zentania.newsflash.common.dialogs.WhatsNew;
import com.zentania.newsflash.common.fb.FBUtils;
import com.zentania.newsflash.common.twitter.TwitterUtils;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The instance caches (custom providers, fixed providers, icon opacity and the lazily opened
 * Twitter id store) stay coherent only if every caller shares the object returned by getInstance.
 */
public class Api {

    /**
     * General settings store. Nearly every flag, counter and timestamp in this class lives here
     * under its own key, and a missing key falls back to the default passed at each read site.
     */
    protected PersistentData settings;
    /**
     * Per-provider boolean selection keyed by provider id. Entries set to false stay present, so
     * the keys from getAll() include disabled providers, and callers filter them with
     * getIsProviderEnabled.
     */
    PersistentData selectedProviders;
    /**
     * Saved articles as JSON strings, normally keyed by article id. updateArticles and
     * removeOldestArticle also handle entries keyed by the published time as a string.
     */
    PersistentData articles;
    /**
     * Articles the user deleted, keyed by id; removeOldestDeletedArticle trims it before each
     * insert.
     */
    PersistentData deletedArticles;
    /**
     * Per-provider time of the latest push. It is set to now when a provider is enabled and
     * removed when the provider is disabled.
     */
    PersistentData pushReceivedTimes;
    /**
     * Per-provider newest published time accepted by setLatestArticleTime; clearAllArticles reads
     * it to seed the cleared times.
     */
    PersistentData latestArticleTimes;
    /**
     * Per-provider publish time recorded when articles are cleared or trimmed away.
     */
    PersistentData lastClearedArticleTimes;
    /**
     * Custom providers as JSON keyed by provider id, mirrored in memory by customProvidersCache.
     */
    PersistentData customProviderStore;
    /**
     * Per-provider newest crawl or publish time, kept by setLatestProviderCrawledTime.
     */
    PersistentData latestCrawledTimes;

    // Minimal time between update dialogs (3 hours)
    final long updateMessageInterval = 10800000L;

    /**
     * Guards only the creation of sInstance. Later reads of the instance and all instance methods
     * run without this lock.
     */
    private static final Object sLock = new Object();
    private static Api sInstance = null;
    /**
     * -1 means not yet computed. getIconOpacity fills it once per instance, so a later change to
     * the A/B test values does not alter this fallback for the life of the singleton.
     */
    private int cachedIconOpacity = -1;

    /**
     * Creates the instance on the first call, under sLock, and returns the same one afterwards.
     * The ctx passed on later calls is ignored, so the instance keeps the first ApplicationContext
     * it was given.
     */
    public static Api getInstance(final ApplicationContext ctx) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new Api(ctx);
            }
        }
        return sInstance;
    }

    protected ApplicationContext appContext;

    /**
     * Opens every store eagerly except twitterIds, which its two accessors open on first use.
     */
    protected Api(final ApplicationContext ctx) {
        appContext = ctx;

        // Load settings
        settings = new PersistentData("prf1", ctx);
        selectedProviders = new PersistentData("prf3", ctx);
        articles = new PersistentData("prf2", ctx);
        deletedArticles = new PersistentData("prf4", ctx);

        // Initialize pushReceive times
        pushReceivedTimes = new PersistentData("prf5", ctx);

        // Initialize latest article time
        latestArticleTimes = new PersistentData("prf6", ctx);
        lastClearedArticleTimes = new PersistentData("prf7", ctx);
        customProviderStore = new PersistentData("prf8", ctx);
        latestCrawledTimes = new PersistentData("prf9", ctx);
    }

    public void setShouldSoundNotification(boolean shouldPlaySound) {
        settings.put("com.newsflashapp.usnews.gnrlprf4", shouldPlaySound).apply();
    }

    public void setShouldUseInternalBrowser(boolean shouldUseInternalBrowser) {
        settings.put("com.newsflashapp.usnews.gnrlprf53", shouldUseInternalBrowser).apply();
    }

    public boolean getShouldSoundNotification() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf4", false);
    }

    public void setShouldShowArticleImages(boolean shouldShowIcon) {
        settings.put("com.newsflashapp.usnews.gnrlprf39", shouldShowIcon).apply();
    }

    public boolean getShouldShowArticleImages() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf39", true);
    }

    public void setShouldShowNotificationText(boolean shouldShowText) {
        settings.put("com.newsflashapp.usnews.gnrlprf19", shouldShowText).apply();
    }

    public boolean getShouldShowNotificationText() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf19", true);
    }

    public void setShouldShowBubbleBadge(boolean shouldShowBadge) {
        settings.put("com.newsflashapp.usnews.gnrlprf21", shouldShowBadge).apply();
    }

    public boolean getShouldShowBubbleBadge() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf21", true);
    }

    public void setShouldUseZentania(boolean shouldUseZentania) {
        settings.put("com.newsflashapp.usnews.gnrlprf10", shouldUseZentania).apply();
    }

    public boolean getShouldShowOnLockScreen() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf52", true);
    }

    public void setShouldShowOnLockScreen(boolean shouldShow) {
        settings.put("com.newsflashapp.usnews.gnrlprf52", shouldShow).apply();
    }

    public void setVolumeLevel(int level) {
        settings.put("com.newsflashapp.usnews.gnrlprf22", level).apply();
    }

    public int getVolumeLevel() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf22", 100);
    }

    public int getBubbleSize() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf46", 38);
    }

    public void setBubbleSize(int radius) {
        settings.put("com.newsflashapp.usnews.gnrlprf46", radius).apply();
    }

    /**
     * Returns the stored opacity when one has been set, otherwise a fallback computed once. The
     * fallback is the A/B test value parsed as an int when the test type is "Icon Opacity";
     * otherwise it is the default_icon_opacity resource, with 51 passed as the lookup's fallback.
     * For example, type "Icon Opacity" with value "80" and no stored setting gives 80. The value
     * "eighty" fails parsing and drops to the resource lookup.
     */
    public int getIconOpacity() {

        if (cachedIconOpacity < 0) {
            //Check default value
            if (TextUtils.equals(getABTestingType(), "Icon Opacity")) {

                // Reads the A/B value through Common with the app context. A null result goes
                // straight to the resource default.
                String abTestingValue = Common.getABTestingValue(appContext);

                try {
                    if (abTestingValue != null) {
                        cachedIconOpacity = Integer.parseInt(abTestingValue);
                    } else
                        cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, appContext);

                } catch (Exception e) {
                    // Catches the NumberFormatException that Integer.parseInt throws for a
                    // non-numeric A/B value.
                    cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, appContext);
                }

            } else
                cachedIconOpacity = Utils.getIntegerResource("default_icon_opacity", 51, appContext);
        }
        return settings.getInt("com.newsflashapp.usnews.gnrlprf47", cachedIconOpacity);
    }

    public void setIconOpacity(int opacity) {
        settings.put("com.newsflashapp.usnews.gnrlprf47", opacity).apply();
    }

    public boolean getShouldUseZentania() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf10", true);
    }

    public boolean getShouldUseInternalBrowser() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf53", true);
    }

    public void setNotificationFrequency(long seconds) {
        settings.put("com.newsflashapp.usnews.gnrlprf34", seconds).apply();
    }

    /**
     * The default is 0 unless the A/B test type is "Notification Frequency" with a non-null value,
     * which must then parse as a long. A stored user choice is returned in place of either
     * default.
     */
    public long getNotificationFrequency() {
        long defaultValue = 0L;
        if (TextUtils.equals(getABTestingType(), "Notification Frequency")
                && Common.getABTestingValue(appContext) != null) {
            defaultValue = Long.parseLong(Common.getABTestingValue(appContext));
        }

        return settings.getLong("com.newsflashapp.usnews.gnrlprf34", defaultValue);
    }

    public void setABTestingType(String link) {
        settings.put("com.newsflashapp.usnews.gnrlprf49", link).apply();
    }

    public String getABTestingType() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf49", "");
    }

    public void setABTestingValue(String link) {
        settings.put("com.newsflashapp.usnews.gnrlprf29", link).apply();
    }

    public String getABTestingValue() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf29", null);
    }

    public void setLastNotificationTime(long time) {
        settings.put("com.newsflashapp.usnews.gnrlprf35", time).apply();
    }

    public long getLastNotificationTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf35", 0);
    }

    /**
     * Writes only when the counter is non-zero, so repeated calls on an already cleared counter
     * cause no store write.
     */
    public void clearNumberOfSkippedNotifications() {
        if (getNumberOfSkippedNotifications() != 0) {
            setNumberOfSkippedNotifications(0);
        }
    }

    public void setNumberOfSkippedNotifications(int num) {
        settings.put("com.newsflashapp.usnews.gnrlprf37", num).apply();
    }

    public int getNumberOfSkippedNotifications() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf37", 0);
    }

    public void setSoundCode(int code) {
        settings.put("com.newsflashapp.usnews.gnrlprf11", code).apply();
    }

    public int getSoundCode() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf11", 1);
    }

    public void setShouldVibrate(boolean vibrate) {
        settings.put("com.newsflashapp.usnews.gnrlprf13", vibrate).apply();
    }

    public boolean getShouldVibrate() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf13", false);
    }

    public void setShouldOverrideRingerMode(boolean vibrate) {
        settings.put("com.newsflashapp.usnews.gnrlprf14", vibrate).apply();
    }

    public boolean getShouldOverrideRingerMode() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf14", false);
    }

    public void setShouldShowNotifications(boolean vibrate) {
        settings.put("com.newsflashapp.usnews.gnrlprf18", vibrate).apply();
    }

    public boolean getShouldShowNotifications() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf18", true);
    }

    void setInstallReferrer(String referrer) {
        settings.put("com.newsflashapp.usnews.gnrlprf48", referrer).apply();
    }

    public String getInstallReferrer() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf48", null);
    }

    /**
     * Stores the referrer's toString() form, which getReferrerData hands back to
     * ReferrerData.fromJson. Passing null stores null, so the read side then returns null.
     */
    void setReferrerData(ReferrerData referrerData) {
        if (referrerData != null)
            settings.put("com.newsflashapp.usnews.gnrlprf55", referrerData.toString()).apply();
        else
            settings.put("com.newsflashapp.usnews.gnrlprf55", null).apply();
    }

    /**
     * Returns null when nothing is stored or the stored string is empty.
     */
    ReferrerData getReferrerData() {

        String json = settings.getString("com.newsflashapp.usnews.gnrlprf55", null);

        if (!TextUtils.isEmpty(json)) {
            return ReferrerData.fromJson(json);
        }

        return null;
    }

    public boolean isAlarmOn() {
        return (settings.getBoolean("com.newsflashapp.usnews.gnrlprf7", true));
    }

    /**
     * True only while the rate-request flag is still set and both waits have passed. The install
     * wait is 3600 × 24 × 14 × 1000 = 1,209,600,000 ms plus the delay from AppUtils. The gap since
     * getLastRateRequestTime() must exceed 3600 × 6 × 1000 = 21,600,000 ms. A last request time of
     * 0 satisfies the second check at once.
     */
    public boolean shouldShowRateRequest() {

        if (settings.getBoolean("com.newsflashapp.usnews.gnrlprf61", true)) {

            long firstOpenedTime = 0;
            //Get first install time
            try {
                // If the package lookup fails, firstOpenedTime stays 0. The install-age check then
                // compares against the whole epoch time and passes.
                firstOpenedTime = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            //Check if two weeks have passed since install and six hours since last request
            if (System.currentTimeMillis() - firstOpenedTime > 3600L * 24 * 14 * 1000 + AppUtils.get().delayRateRequest(appContext) &&
                    System.currentTimeMillis() - getLastRateRequestTime() > 3600 * 6 * 1000)
                return true;
        }
        return false;
    }

    public void setShouldShowRateRequest(boolean shouldShow) {
        settings.put("com.newsflashapp.usnews.gnrlprf61", shouldShow).apply();
    }

    public long getLastRateRequestTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf60", 0);
    }

    public void setLastRateRequestTime(long currentTime) {
        settings.put("com.newsflashapp.usnews.gnrlprf60", currentTime).apply();
    }

    public boolean isFirstRun() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf6", true);
    }

    /**
     * Indicate if the app is currently in its first run
     */
    public void setIsFirstRun(boolean isFirstRun) {
        settings.put("com.newsflashapp.usnews.gnrlprf6", isFirstRun);
        settings.apply();
    }

    public boolean hasWaitedForReferrer() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf57", false);
    }

    public void setHasWaitedForReferrer(boolean hasWaited) {
        settings.put("com.newsflashapp.usnews.gnrlprf57", hasWaited).apply();
    }

    public void setHasSeenProvidersScreen(boolean hasSeen) {
        settings.put("com.newsflashapp.usnews.gnrlprf58", hasSeen).apply();
    }

    public boolean shouldDisplayIntroBubble() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf42", false);
    }

    public void setShouldDisplayIntroBubble(boolean shouldShow) {
        settings.put("com.newsflashapp.usnews.gnrlprf42", shouldShow).apply();
    }

    public void setNextAlarmTime(int alarmId, long time) {
        settings.put("com.newsflashapp.usnews.gnrlprf66_" + alarmId, time).apply();
    }

    /**
     * True when the stored alarm for this id is missing, already past or less than 300,000 ms
     * (five minutes) away, or when the requested time is earlier than the stored one. For example,
     * a stored now+1 h with a requested now+15 min returns true. A stored now+50 min with a
     * requested now+1 h returns false, which leaves the pending alarm in place.
     */
    public boolean shouldSetAlarm(int alarmId, long time) {
        long alarmTime = settings.getLong("com.newsflashapp.usnews.gnrlprf66_" + alarmId, 0L);
        return alarmTime < System.currentTimeMillis() + 300000L || time < alarmTime;
    }

    /**
     * Schedules a one-shot RTC broadcast to CommonBroadcastReceiver one hour ahead. The number
     * 17001 is both the PendingIntent request code and the suffix of the stored next-alarm key, so
     * the guard and the alarm refer to the same slot.
     */
    public void startOfferProviders() {
        if (getShouldOfferProviders()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.HOUR, 1);
            long alarmTime = cal.getTimeInMillis();

            if (shouldSetAlarm(17001, alarmTime)) {
                Intent in = new Intent(appContext, CommonBroadcastReceiver.class);
                in.setAction("com.zentania.newsflash.common.evt6");
                // FLAG_UPDATE_CURRENT with the same request code reuses the existing
                // PendingIntent. AlarmManager.set then replaces any earlier alarm for it rather
                // than adding a second one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 17001, in, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                // An RTC alarm does not wake the device; the broadcast is delivered once the
                // device is awake after the set time.
                alarmMgr.set(AlarmManager.RTC, alarmTime, pendingIntent);
                setNextAlarmTime(17001, alarmTime);
                log("Setting next providers offering");
            } else
                log("Next providers offering set to " + settings.getLong("com.newsflashapp.usnews.gnrlprf66_17001", 0L));
        }
    }

    /**
     * Enabling also tries to schedule the offer alarm straight away. Disabling only stores the
     * flag and leaves any alarm already set.
     */
    public void setShouldOfferProviders(boolean shouldOffer) {
        settings.put("com.newsflashapp.usnews.gnrlprf62", shouldOffer).apply();
        if (shouldOffer) {
            startOfferProviders();
        }
    }

    public boolean getShouldOfferProviders() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf62", true);
    }

    /**
     * Stores the provider's toString() form, which getRecommendedProvider reads back through
     * ProviderData.fromJson. Passing null clears the recommendation.
     */
    public void setRecommendedProvider(ProviderData recommendProvider) {
        String provider = null;
        if (recommendProvider != null) {
            provider = recommendProvider.toString();
        }
        settings.put("com.newsflashapp.usnews.gnrlprf63", provider).apply();
    }

    public ProviderData getRecommendedProvider() {
        String recommended = settings.getString("com.newsflashapp.usnews.gnrlprf63", null);
        ProviderData recommendProvider = null;
        if (recommended != null) {
            recommendProvider = ProviderData.fromJson(recommended);
        }
        return recommendProvider;
    }

    public void setLastFacebookLikeTime(long time) {
        settings.put("com.newsflashapp.usnews.gnrlprf64", time).apply();
    }

    /**
     * If the stored value cannot be read as a long, the key is reset to 0 and 0 is returned.
     */
    public long getLastFacebookLikeTime() {
        try {
            return settings.getLong("com.newsflashapp.usnews.gnrlprf64", 0L);
        } catch (Exception e) {
            setLastFacebookLikeTime(0);
        }
        return 0;
    }

    /**
     * Joins with ';' to match the split in getLastTwitterUsersFollowed.
     */
    public void setLastTwitterUserFollowed(ArrayList<String> arrayList) {
        settings.put("com.newsflashapp.usnews.gnrlprf65", TextUtils.join(";", arrayList)).apply();
    }

    /**
     * An empty stored value splits into a one-element list holding an empty string, not an empty
     * list. Arrays.asList returns a fixed-size list, so callers cannot add to or remove from it.
     */
    public List<String> getLastTwitterUsersFollowed() {
        return Arrays.asList(settings.getString("com.newsflashapp.usnews.gnrlprf65", "").split(";"));
    }

    /**
     * Parses every stored entry. An entry that parses to null, or whose parse throws, is reported
     * to Analytics and removed from the store, so each call also prunes bad data; a throwing parse
     * is logged as well.
     */
    public ArrayList<Article> getAllArticles() {
        ArrayList<Article> toReturn = new ArrayList<Article>();
        Map<String, ?> map = articles.getAll();
        for (String key : map.keySet()) {
            Article article = null;
            try {
                article = Article.fromJson(articles.getString(key, ""));
            } catch (Exception e) {
                ExceptionHandler.logException(e);
                articles.remove(key).apply();
            }

            if (article != null)
                toReturn.add(article);
            else {
                // Reached for a throwing parse too, because article stays null after the catch.
                Analytics.getInstance(appContext).sendEvent("Error", "Bad Article", articles.getString(key, ""));
                articles.remove(key).apply();
            }
        }

        return toReturn;
    }

    /**
     * Unlike getAllArticles, entries that parse to null are skipped but left in the store, and a
     * parse exception propagates to the caller.
     */
    public ArrayList<Article> getAllDeletedArticles() {
        ArrayList<Article> toReturn = new ArrayList<Article>();
        Map<String, ?> map = deletedArticles.getAll();
        for (String key : map.keySet()) {
            Article article = Article.fromJson(deletedArticles.getString(key, ""));

            if (article != null)
                toReturn.add(article);
        }

        return toReturn;
    }

    /**
     * Removes entries whose JSON parses to null and applies once at the end. An exception stops
     * the scan, but the removals made so far are still applied.
     */
    public void removeBadArticles() {
        try {
            for (String key : articles.getAll().keySet()) {
                if (Article.fromJson(articles.getString(key, "")) == null) {
                    articles.remove(key);
                }
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
        articles.apply();
    }

    /**
     * Does nothing for a null article. Otherwise the article always leaves the saved store. It is
     * added to the deleted store only if its id is not there yet, and the oldest deleted entry is
     * trimmed first so that store stays capped.
     */
    public void deleteArticle(Article article) {
        if (article != null) {
            articles.remove(article.id).apply();
            if (!deletedArticles.contains(article.id)) {
                removeOldestDeletedArticle();
                deletedArticles.put(article.id, article.toString()).apply();
            }
        }
    }

    /**
     * Empties both article stores. Then, for each built-in provider that has a latest-article
     * time, it records that time as the provider's last-cleared time. A time more than 7,200,000
     * ms (two hours) ahead of the clock is clamped to now. The cleared times are written through
     * the non-immediate path and applied once at the end.
     */
    public void clearAllArticles() {
        log("clearAllArticles");
        articles.clear().apply();
        deletedArticles.clear().apply();

        boolean shouldApply = false;

        for (String key : Providers.providersByKey.keySet()) {
            if (latestArticleTimes.contains(key)) {
                long latestTime = getLatestArticleTime(key);

                if (latestTime > System.currentTimeMillis() + 7200000L) {
                    latestTime = System.currentTimeMillis();
                }

                setLastClearedArticleTime(key, latestTime, false);
                shouldApply = true;
            }
        }
        if (shouldApply)
            commitLastClearedArticleTime();
    }

    /**
     * Replaces the stored JSON only for articles already present, matched first by id and then by
     * published time as a string. Articles not in the store are ignored, and one apply covers the
     * whole batch.
     */
    public void updateArticles(ArrayList<Article> updatedArticles) {
        for (Article article : updatedArticles) {
            if (articles.contains(article.id)) {
                articles.put(article.id, article.toString());
            } else {
                //Articles may also be stored by their time
                if (articles.contains(String.valueOf(article.publishedTime))) {
                    articles.put(String.valueOf(article.publishedTime), article.toString());
                }
            }
        }

        articles.apply();
    }

    public void saveArticle(Article article) {
        saveArticle(article, true);
    }

    /**
     * Trims the oldest article first when more than 100 are stored, then writes this one under its
     * id. With commit false, the caller must apply the store later; the trim's cleared-time write
     * also uses the non-immediate path.
     */
    public void saveArticle(Article article, boolean commit) {
        removeOldestArticle(commit);
        articles.put(article.id, article.toString());
        if (commit) {
            articles.apply();
        }
    }

    /**
     * Merges the new articles into the current list, sorts by the stored sort type, keeps the
     * first 100 and rewrites the whole store. Each dropped article's publish time becomes its
     * provider's last-cleared time. For example, 95 saved plus 10 new gives 105, so the last 5
     * after sorting are dropped. Articles sharing an id end up as one stored entry, the one that
     * comes later in the sorted list.
     */
    public void saveArticles(List<Article> articlesList) {
        ArrayList<Article> current = getAllArticles();
        for (Article article : articlesList) {
            current.add(article);
        }

        Common.sortArticles(getArticlesSortType(), current);

        // Clearing before the re-put also drops entries keyed by published time, because every
        // survivor is written back under its id.
        articles.clear();
        // Drops from the end of the sorted list, so which articles go depends on the order
        // Common.sortArticles gives for the current sort type.
        while (current.size() > 100) {
            Article toDelete = current.get(current.size() - 1);
            setLastClearedArticleTime(toDelete.providerId, toDelete.publishedTime, false);
            current.remove(current.size() - 1);
        }

        for (Article article : current) {
            articles.put(article.id, article.toString());
        }

        articles.apply();

        // Applies the cleared times batched by the trimming loop above.
        commitLastClearedArticleTime();
    }

    private void removeOldestArticle(boolean applyLastCleared) {
        // Trims only when more than 100 entries are stored. It runs before the caller's put, so
        // the store can hold 101 entries afterwards.
        if (articles.getAll().size() > 100) {
            Article oldestArticle = null;
            long oldestTime = 0;
            ArrayList<Article> currentArticles = getAllArticles();
            for (int j = 0; j < currentArticles.size(); ++j) {
                Article checking = currentArticles.get(j);

                if (oldestTime == 0)
                    oldestTime = checking.publishedTime;
                else if (checking.publishedTime < oldestTime)
                    oldestTime = checking.publishedTime;
                else
                    checking = oldestArticle;

                oldestArticle = checking;
            }
            if (oldestArticle != null) {
                // Removes both the id key and the published-time key, covering both ways an
                // article may be stored. The removal is applied together with the caller's later
                // apply.
                articles.remove(oldestArticle.id);
                //Articles may also be stored by their time
                articles.remove(String.valueOf(oldestArticle.publishedTime));
                setLastClearedArticleTime(oldestArticle.providerId, oldestArticle.publishedTime, applyLastCleared);
            }
        }
    }

    /**
     * Trims the deleted store when it holds more than 100 entries. The removal is applied by the
     * put().apply() that deleteArticle runs right after.
     */
    private void removeOldestDeletedArticle() {
        if (deletedArticles.getAll().size() > 100) {
            Article oldestArticle = null;
            long oldestTime = 0;
            ArrayList<Article> currentArticles = getAllDeletedArticles();
            for (int j = 0; j < currentArticles.size(); ++j) {
                Article checking = currentArticles.get(j);

                if (oldestTime == 0)
                    oldestTime = checking.publishedTime;
                else if (checking.publishedTime < oldestTime)
                    oldestTime = checking.publishedTime;
                else
                    checking = oldestArticle;

                oldestArticle = checking;
            }
            if (oldestArticle != null) {
                deletedArticles.remove(oldestArticle.id);
            }
        }
    }

    /**
     * A stored time more than two hours ahead of the clock is replaced by now and written back
     * immediately. For example, a stored now+3 h returns now, while a stored now+1 h is returned
     * unchanged.
     */
    public long getLastClearedArticleTime(String providerId) {
        long result = lastClearedArticleTimes.getLong(providerId, 0L);
        if (result > System.currentTimeMillis() + 7200000L) {
            result = System.currentTimeMillis();
            setLastClearedArticleTime(providerId, result);
        }
        return result;
    }

    public void setLastClearedArticleTime(String providerId, long time) {
        setLastClearedArticleTime(providerId, time, true);
    }

    /**
     * apply true takes the store's commit path and false its apply path. Callers that batch
     * several providers pass false and finish with commitLastClearedArticleTime.
     */
    public void setLastClearedArticleTime(String providerId, long time, boolean apply) {
        lastClearedArticleTimes.put(providerId, time);
        if (apply)
            lastClearedArticleTimes.commit();
        else
            lastClearedArticleTimes.apply();
    }

    /**
     * Flushes batched cleared-time writes through the store's apply path.
     */
    private void commitLastClearedArticleTime() {
        lastClearedArticleTimes.apply();
    }

    public long getLatestArticleTime(String providerId) {
        return latestArticleTimes.getLong(providerId, 0L);
    }

    /**
     * Raises the provider's latest published time only for an article newer than the stored one
     * and less than two hours in the future. Separately, it raises the global latest received
     * time. With commit false, several calls can be batched and then finished by
     * commitLatestArticleTime.
     */
    public void setLatestArticleTime(Article article, boolean commit) {
        // An article stamped three hours ahead is ignored here. One stamped 90 minutes ahead is
        // accepted if it is newer than the stored time.
        if (article.publishedTime < System.currentTimeMillis() + 7200000L &&
                article.publishedTime > getLatestArticleTime(article.providerId)) {
            latestArticleTimes.put(article.providerId, article.publishedTime);
            if (commit)
                latestArticleTimes.commit();
            else
                latestArticleTimes.apply();
        }

        // The received time is one value for all providers, kept in the settings store rather than
        // per provider.
        if (article.receivedTime > getLatestArticleReceivedTime()) {
            settings.put("com.newsflashapp.usnews.gnrlprf2", article.receivedTime);
            if (commit)
                settings.commit();
            else
                settings.apply();
        }
    }

    /**
     * Flushes both stores touched by setLatestArticleTime after calls made with commit false.
     */
    public void commitLatestArticleTime() {
        latestArticleTimes.apply();
        settings.apply();
    }

    public long getLatestArticleReceivedTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf2", 0L);
    }

    public long getLastArticlesSeenTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf23", 0L);
    }

    public void setLastArticlesSeenTime() {
        settings.put("com.newsflashapp.usnews.gnrlprf23", System.currentTimeMillis()).apply();
    }

    /**
     * Not created by the constructor, so both Twitter id accessors check for null and open it on
     * first use.
     */
    PersistentData twitterIds;

    public String getLastTwitterIdForProvider(String providerId) {
        if (twitterIds == null) {
            twitterIds = new PersistentData("prf11", appContext);
        }

        return twitterIds.getString(providerId, null);
    }

    public void setLastTwitterIdForProvider(String providerId, String id) {
        if (twitterIds == null) {
            twitterIds = new PersistentData("prf11", appContext);
        }

        twitterIds.put(providerId, id).apply();
    }

    /**
     * The default sort type is 1. saveArticles uses this value to decide which articles survive
     * the 100-entry cap.
     */
    public int getArticlesSortType() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf24", 1);
    }

    public void setArticlesSortType(int sortType) {
        settings.put("com.newsflashapp.usnews.gnrlprf24", sortType).apply();
        Analytics.getInstance(appContext).sendEvent("User",
                "Set Articles Sort Type", String.valueOf(sortType));
    }


    /**
     * Opens the system ringtone picker for all tone types with request code 1. The calling
     * activity's onActivityResult must therefore handle code 1 and pass the chosen URI to
     * setCustomSound. The current custom sound is preselected only when one is stored.
     */
    public void pickSound(final Activity activity) {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                RingtoneManager.TYPE_ALL);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        // With nothing stored, getCustomSound parses an empty string whose text length is 0. The
        // existing URI then stays null and no default is offered.
        if (getCustomSound().toString().length() > 0) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                    getCustomSound());
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    getCustomSound());
        }

        activity.startActivityForResult(intent, 1);
    }

    /**
     * The sound must be non-null, because toString() is called on it.
     */
    public void setCustomSound(Uri sound) {
        settings.put("com.newsflashapp.usnews.gnrlprf12", sound.toString()).apply();
    }

    public Uri getCustomSound() {
        return Uri.parse(settings.getString("com.newsflashapp.usnews.gnrlprf12", ""));
    }

    /**
     * Starts AlarmPlayer as a service unless the ringer is in vibrate or silent mode. The
     * ringer-override setting skips that check entirely.
     */
    public void startAlarmSound() {
        boolean shouldPlay = false;

        if (!getShouldOverrideRingerMode()) {
            AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            // Only the normal ringer mode reaches the default branch.
            switch (audio.getRingerMode()) {
                case AudioManager.RINGER_MODE_VIBRATE:
                case AudioManager.RINGER_MODE_SILENT:
                    shouldPlay = false;
                    break;
                default:
                    shouldPlay = true;
                    break;
            }
        } else {
            shouldPlay = true;
        }

        if (shouldPlay) {
            Intent intent = new Intent(appContext, AlarmPlayer.class);
            appContext.startService(intent);
        }
    }

    /**
     * Does nothing without the VIBRATE permission. Unlike startAlarmSound, vibrate ringer mode
     * still vibrates here; only silent mode blocks it, and the override setting skips the check.
     */
    public void startVibrate() {
        if (appContext.checkCallingOrSelfPermission(android.Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {

            boolean shouldPlay = false;

            if (!getShouldOverrideRingerMode()) {
                AudioManager audio = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
                switch (audio.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        shouldPlay = false;
                        break;
                    default:
                        shouldPlay = true;
                        break;
                }
            } else {
                shouldPlay = true;
            }

            if (shouldPlay) {
                // No initial delay, then one 100 ms pulse. The repeat index -1 plays the pattern
                // once.
                long[] pattern = new long[]{0, 100};
                Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(pattern, -1);
            }
        }
    }

    /**
     * A built-in provider counts only when it is in Providers.providersByKey and its selection
     * flag is true. A custom provider counts just by being stored, with no selection flag
     * involved. A null id is never enabled.
     */
    public boolean getIsProviderEnabled(String providerId) {
        return providerId != null && ((Providers.providersByKey.containsKey(providerId) && selectedProviders.getBoolean(providerId, false))
                || getCustomProviders().containsKey(providerId));
    }

    /**
     * Acts only when the state changes. Enabling stamps the provider's push-received time with
     * now, and disabling removes that time. Setting the same value again writes nothing.
     */
    public void setIsProviderEnabled(String providerId, boolean isEnabled) {

        boolean prevValue = selectedProviders.getBoolean(providerId, false);

        if (prevValue != isEnabled) {

            selectedProviders.put(providerId, isEnabled).apply();

            if (!isEnabled) {
                deleteLatestPushReceivedTime(providerId);
            } else {
                pushReceivedTimes.put(providerId, System.currentTimeMillis()).apply();
            }
        }
    }

    /**
     * Lazily built copy of customProviderStore. Null means it is rebuilt on the next read.
     */
    private Hashtable<String, ProviderData> customProvidersCache;

    /**
     * Returns the shared cache itself. Changes a caller makes to the returned objects reach other
     * callers, but not the store until setCustomProviders runs, as replaceFbProviderId does.
     */
    public Hashtable<String, ProviderData> getCustomProviders() {

        if (customProvidersCache == null) {
            customProvidersCache = new Hashtable<>();
            for (Map.Entry<String, ?> entry : customProviderStore.getAll().entrySet()) {
                try {
                    // An entry whose value is not a String, or that fails to parse, is logged and
                    // left out. A null parse result also lands in the catch, because Hashtable.put
                    // rejects null values.
                    customProvidersCache.put(entry.getKey(), ProviderData.fromJson((String) entry.getValue()));
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        }

        return customProvidersCache;
    }

    public ProviderData getCustomProvider(String id) {
        return getCustomProviders().get(id);
    }

    /**
     * True if any custom provider has type 2, the type that readFixedProviders resolves through
     * FBUtils.
     */
    public boolean hasFbProviders() {
        for (ProviderData data : getCustomProviders().values()) {
            // Facebook provider
            if (data.type == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Changes the source id of the first type-2 custom provider whose source id equals oldId, then
     * rewrites the whole store from the cache. With no match, nothing is written.
     */
    public void replaceFbProviderId(String oldId, String newId) {
        boolean replaced = false;

        Hashtable<String, ProviderData> customProviders = getCustomProviders();
        for (ProviderData data : customProviders.values()) {
            if (data.type == 2 && TextUtils.equals(data.sourceId, oldId)) {
                data.sourceId = newId;
                replaced = true;
                break;
            }
        }

        // setCustomProviders clears and rebuilds the store, and sends an "Add Custom Provider"
        // event for every provider, not only the changed one.
        if (replaced)
            setCustomProviders(customProviders.values());
    }

    /**
     * Same scan as hasFbProviders, for type 3, the type that readFixedProviders resolves through
     * TwitterUtils.
     */
    public boolean hasTwitterProviders() {
        for (ProviderData data : getCustomProviders().values()) {
            // Twitter provider
            if (data.type == 3) {
                return true;
            }
        }

        return false;
    }

    public Hashtable<String, ProviderData> trimCustomProviders(Hashtable<String, ProviderData> customProviders) {
        if (customProviders.size() > 100) {
            try {
                ArrayList<String> toRemove = new ArrayList<>();
                ArrayList<Integer> toRemoveIndices = new ArrayList<>();
                Random r = new Random();
                for (int i = 0; i < customProviders.size() - 120; i++) {
                    int toRemoveIndex;
                    do {
                        toRemoveIndex = r.nextInt(customProviders.size() - 1);
                    } while (toRemoveIndices.contains(toRemoveIndex));
                    toRemoveIndices.add(toRemoveIndex);
                }

                int i = 0;
                for (String id : customProviders.keySet()) {
                    if (toRemoveIndices.contains(i))
                        toRemove.add(id);
                    i++;
                }

                for (String id : toRemove)
                    customProviders.remove(id);
            } catch (Exception e) {
                ExceptionHandler.logException(e);
            }
        }

        return customProviders;
    }

    /**
     * Replaces every stored custom provider with the given collection. Providers whose JSON form
     * is empty are logged and skipped, and each stored one sends an "Add Custom Provider"
     * Analytics event.
     */
    public void setCustomProviders(Collection<ProviderData> providerDatas) {

        // Dropping the cache makes the next getCustomProviders rebuild from the new store
        // contents. The passed collection may be the old cache's values, which stay readable
        // because only the field is cleared.
        customProvidersCache = null;

        // The clear and the puts below are applied together by the single apply at the end.
        customProviderStore.clear();
        for (ProviderData providerData : providerDatas) {
            String json = providerData.toString();
            if (!TextUtils.isEmpty(json)) {
                customProviderStore.put(providerData.id, json);
                Analytics.getInstance(appContext).sendEvent("User", "Add Custom Provider", providerData.sourceId);
            } else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + providerData.getProviderName() + providerData.sourceId));
            }
        }

        customProviderStore.apply();
    }

    /**
     * Ignores an id already in the store, so adding a duplicate keeps the first version. The cache
     * is updated in place only if it was already built; otherwise the next read loads the new
     * entry from the store.
     */
    public void addCustomProvider(ProviderData providerData) {
        if (!customProviderStore.contains(providerData.id)) {
            String json = providerData.toString();
            if (!TextUtils.isEmpty(json)) {
                customProviderStore.put(providerData.id, json).apply();
                if (customProvidersCache != null) {
                    customProvidersCache.put(providerData.id, providerData);
                }
                Analytics.getInstance(appContext).sendEvent("User", "Add Custom Provider", providerData.sourceId);
            } else {
                ExceptionHandler.logException(new RuntimeException("invalid custom rss " + providerData.getProviderName() + providerData.sourceId));
            }
        }
    }

    public void removeCustomProvider(ProviderData providerData) {
        removeCustomProvider(providerData.id);
    }

    /**
     * Unknown ids are ignored. If the cache is built, it drops the same id.
     */
    public void removeCustomProvider(String id) {
        if (customProviderStore.contains(id)) {
            customProviderStore.remove(id).apply();
            if (customProvidersCache != null) {
                customProvidersCache.remove(id);
            }
        }
    }

    /**
     * Schedules a one-shot RTC broadcast 15 minutes ahead in slot 17003. This happens only while
     * at least one custom provider exists and shouldSetAlarm allows it.
     */
    public void startCustomProvidersPolling() {
        if (!getCustomProviders().isEmpty()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            cal.add(Calendar.MINUTE, 15);
            long alarmTime = cal.getTimeInMillis();

            if (shouldSetAlarm(17003, alarmTime)) {

                Intent in = new Intent(appContext, CommonBroadcastReceiver.class);
                in.setAction("com.newsflashapp.usnews.evt1");
                PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 17003, in, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmMgr = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.set(AlarmManager.RTC, alarmTime, pendingIntent);

                setNextAlarmTime(17003, alarmTime);
                log("Setting custom providers polling");
            }
        }
    }

    /**
     * Looks the news channel id up in Providers.providerKeys to get the provider key.
     */
    public String getProviderId(String providerNewsChannelId) {
        return Providers.providerKeys.get(providerNewsChannelId);
    }

    /**
     * Channel ids and provider ids are identical here, so the keys from getSelectedFixedProviders
     * are provider ids as well.
     */
    public String getChannelId(String providerId) {
        return providerId;
    }


    /**
     * Runs the Firebase topic update once. The flag is set only after FirebaseUtils returns, so an
     * exception there leaves it unset and the update runs again on the next call.
     */
    public void migrateToFirebase() {

        if (!settings.getBoolean("com.newsflashapp.usnews.gnrlprf73", false)) {

            log("migrating to firebase");

            FirebaseUtils.updateFirebaseTopics(appContext);

            settings.put("com.newsflashapp.usnews.gnrlprf73", true).apply();
        }
    }

    private int getLastVersionCode() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf38", 0);
    }

    private void setLastVersionCode(int versionCode) {
        settings.put("com.newsflashapp.usnews.gnrlprf38", versionCode).apply();
    }

    /**
     * Stores the installed version code only when it is higher than the stored one. A failed
     * lookup leaves the current code at 0, so nothing is written.
     */
    public void updateVersionCode() {
        int currentVersionCode = 0;
        try {
            currentVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            ExceptionHandler.logException(e);
        }
        //Record latest version code
        if (currentVersionCode > getLastVersionCode()) {
            setLastVersionCode(currentVersionCode);
            log("update version code " + currentVersionCode);
        }
    }


    //Short Version Code
    private int getLastShortVersionCode() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf43", 0);
    }

    private void setLastShortVersionCode(int versionCode) {
        settings.put("com.newsflashapp.usnews.gnrlprf43", versionCode).apply();
    }

    /**
     * 30 matches the starting value of the loop in showWhatsNew. When the stored value is lower,
     * the old value becomes the last what's-new version and the what's-new flag is set. For
     * example, a stored 26 leads showWhatsNew to collect whatsnew_30 down to whatsnew_27.
     */
    public void updateShortVersionCode() {
        int currentVersionCode = 30;
        //Record latest short version code
        if (currentVersionCode > getLastShortVersionCode()) {
            // Must run before setLastShortVersionCode, which overwrites the value being saved
            // here.
            setLastWhatsNewVersion(getLastShortVersionCode());
            setShowWhatsNew(true);
            setLastShortVersionCode(currentVersionCode);
            log("update short version code " + currentVersionCode);
        }
    }

    //What's New
    public void setLastWhatsNewVersion(int version) {
        settings.put("com.newsflashapp.usnews.gnrlprf51", version).apply();
    }

    public int getLastWhatsNewVersionCode() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf51", 0);
    }

    public void setShowWhatsNew(boolean shouldShow) {
        settings.put("com.newsflashapp.usnews.gnrlprf50", shouldShow).apply();
    }

    public boolean getShowWhatsNew() {
        return settings.getBoolean("com.newsflashapp.usnews.gnrlprf50", false);
    }

    /**
     * Shows at most once per time the flag is set, because the flag is cleared before anything
     * else; a skipped or failed dialog is not retried. Nothing is shown for installs less than an
     * hour old.
     */
    void showWhatsNew(Activity activity) {
        if (getShowWhatsNew()) {
            setShowWhatsNew(false);

            if (!Utils.isAppInstalledLastHour(appContext)) {

                SpannableStringBuilder text = new SpannableStringBuilder("");

                // Collects texts from version 30 downwards, stopping at the last seen version or
                // after 16. A last version of 0 would gather whatsnew_30 through whatsnew_16, and
                // missing resources are skipped.
                for (int i = 30; i > 15; i--) {
                    if (i > getLastWhatsNewVersionCode()) {
                        CharSequence whatsnew = Utils.getHtmlStringResource("whatsnew_" + i, null, appContext);
                        if (whatsnew != null)
                            text.append(whatsnew).append("\n\n");
                    } else
                        break;
                }

                // If no resource existed in the range, the builder is empty and no dialog is
                // shown.
                if (!TextUtils.isEmpty(text)) {

                    try {
                        WhatsNew w = new WhatsNew(activity, text);
                        w.showDlg();
                    } catch (Exception e) {
                        ExceptionHandler.logException(e);
                    }

                }
            }
        }
    }

    //Original Version
    public String getOriginalVersion() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf45", "");
    }

    /**
     * Writes only if nothing is stored, so the first recorded version name is never replaced.
     */
    private void setOriginalVersion(String versionCode) {
        if (TextUtils.isEmpty(getOriginalVersion())) {
            settings.put("com.newsflashapp.usnews.gnrlprf45", versionCode).apply();
        }
    }

    /**
     * Looks up the installed version name only when none is stored. A failed lookup leaves
     * shouldApply false, so nothing is written.
     */
    public void updateOriginalVersion() {
        String currentVersionName = getOriginalVersion();
        //Record original version code
        boolean shouldApply = false;

        if (TextUtils.isEmpty(currentVersionName)) {
            try {
                currentVersionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                shouldApply = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (shouldApply) {
            setOriginalVersion(currentVersionName);
            log("update original version " + currentVersionName);
        }
    }

    //Device Details
    private void setLastDeviceApiLevel(int lastApiLevel) {
        settings.put("com.newsflashapp.usnews.gnrlprf40", lastApiLevel).apply();
    }

    private int getLastDeviceApiLevel() {
        return settings.getInt("com.newsflashapp.usnews.gnrlprf40", 0);
    }

    /**
     * Keeps the highest API level seen, so a lower SDK_INT never overwrites it.
     */
    public void updateDeviceDetails() {
        int currentApiLevel = Build.VERSION.SDK_INT;

        if (currentApiLevel > getLastDeviceApiLevel()) {
            setLastDeviceApiLevel(currentApiLevel);
            log("update api level " + currentApiLevel);
        }
    }

    //Time values
    public void updateFirstOpenTime() {
        // Records the first open time once; later calls see a non-zero value and do nothing.
        if (getFirstOpenTime() == 0L) {
            settings.put("com.newsflashapp.usnews.gnrlprf59", System.currentTimeMillis()).apply();
        }
    }

    public long getFirstOpenTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf59", 0L);
    }

    /**
     * Tries the built-in provider map first, then scans custom providers by channel id. Returns
     * null when neither knows the id, and also when the built-in provider returns a null name and
     * no custom provider matches.
     */
    public String getChannelName(String providerId) {
        String name = null;

        if (Providers.providersByKey.containsKey(providerId)) {
            name = Providers.providersByKey.get(providerId).getProviderName(appContext);
        }
        if (name == null) {
            //Check custom
            for (ProviderData provider : getCustomProviders().values()) {
                if (TextUtils.equals(providerId, provider.channelId)) {
                    name = provider.getProviderName();
                    break;
                }
            }
        }

        return name;
    }

    /**
     * Any stored custom provider counts as selected, since custom providers need no selection
     * flag.
     */
    public boolean hasSelectedProviders() {
        return !getCustomProviders().isEmpty() || !getSelectedFixedProviders().isEmpty();
    }

    /**
     * Takes keys from the selection store and keeps only those that pass getIsProviderEnabled, so
     * disabled and unknown entries are filtered out. Every value in the result is true.
     */
    public Hashtable<String, Boolean> getSelectedFixedProviders() {
        Hashtable<String, Boolean> providers = new Hashtable<>();
        for (String providerId : selectedProviders.getAll().keySet()) {
            if (getIsProviderEnabled(providerId)) {
                providers.put(getChannelId(providerId), true);
            }
        }
        return providers;
    }

    /**
     * Collects the names of enabled built-in providers and of all custom providers. The list is
     * sorted in String natural order, which puts uppercase before lowercase.
     */
    public ArrayList<String> getSelectedProvidersNames() {
        ArrayList<String> names = new ArrayList<>();

        for (String providerId : selectedProviders.getAll().keySet()) {
            if (getIsProviderEnabled(providerId)) {
                String name = Providers.providersByKey.get(providerId).getProviderName(appContext);
                if (!TextUtils.isEmpty(name)) {
                    names.add(name);
                }
            }
        }

        for (ProviderData data : getCustomProviders().values()) {
            names.add(data.getProviderName());
        }

        //Alphabetical order
        Collections.sort(names);

        return names;
    }

    /**
     * With onlyDefaults true, parses the providers resource on every call, keeps only entries
     * flagged default, matches only the single default language and leaves the cache untouched.
     * With false, it parses once to fill fixedProvidersCache and returns the cache's values on
     * later calls. An entry is kept if it lists neither languages nor countries; if it matches the
     * user's country or language while this build supports either; or if it lists "en" when the
     * build supports neither. It is then dropped if its provider type is unsupported.
     */
    public ArrayList<ProviderData> readFixedProviders(boolean onlyDefaults) {

        ArrayList<ProviderData> fixedProviders;

        if (onlyDefaults || fixedProvidersCache == null) {
            fixedProviders = new ArrayList<>();
            //Load all fixed providers from the raw providers resource
            InputStream is = appContext.getResources().openRawResource(R.raw.providers);

            try {
                // jackson-jr maps JSON objects to Map and arrays to lists, and the casts below
                // rely on that shape. A parse failure is logged, leaves the cache unset and
                // returns an empty list.
                Map root = JSON.std.mapFrom(is);

                // Check for "providers" element
                if (root.containsKey("providers")) {

                    ArrayList<Map> providers = (ArrayList<Map>) root.get("providers");

                    // Use user's country/language when choosing default providers
                    boolean countrySupported;
                    boolean localeSupported = false;
                    // The stored country is lowercased for comparison with SUPPORTED_COUNTRIES and
                    // each provider's countries. An unset country is the empty string, which the
                    // per-provider country check rejects.
                    String countryCode = getUserCountry().toLowerCase();
                    String locale = null;
                    List<String> languages = getUserLanguages();
                    // Only the defaults pass needs the single default language; otherwise any of
                    // the user's languages may match.
                    if (onlyDefaults)
                        locale = getUserDefaultLanguage();

                    // localeSupported becomes true if at least one user language is in
                    // SUPPORTED_LANGUAGES.
                    for (String lang : languages) {
                        if (Arrays.asList(BuildConfig.SUPPORTED_LANGUAGES).contains(lang)) {
                            localeSupported = true;
                            break;
                        }
                    }
                    countrySupported = Arrays.asList(BuildConfig.SUPPORTED_COUNTRIES).contains(countryCode);

                    for (Map map : providers) {

                        // When only defaults are wanted, non-default entries are skipped before
                        // any other field is read.
                        if (onlyDefaults && !(boolean) map.get("default")) {
                            continue;
                        }

                        ProviderData provider = new ProviderData();

                        int providerType = (int) map.get("type");

                        // Types 2 and 3 get their ids from FBUtils and TwitterUtils, and type 2
                        // also passes its numeric sub_type. Every other type uses the decimal
                        // hashCode of the source id string; for example, "abc" gives "96354".
                        if (providerType == 2) {
                            // Facebook provider
                            provider.subType = Integer.valueOf((String) map.get("sub_type"));
                            provider.id = FBUtils.getInstance().getProviderId((String) map.get("id"), provider.subType);
                        } else if (providerType == 3) {
                            // Twitter provider
                            provider.id = TwitterUtils.getInstance().getProviderId((String) map.get("id"));
                        } else {
                            provider.id = String.valueOf(map.get("id").hashCode());
                        }

                        provider.type = providerType;
                        // channelId mirrors id, in line with getChannelId returning the provider
                        // id unchanged.
                        provider.channelId = provider.id;
                        provider.isExternal = true;
                        provider.sourceId = (String) map.get("id");
                        provider.setProviderName((String) map.get("name"));

                        if (map.containsKey("selection_name"))
                            provider.setProviderSelectionName((String) map.get("selection_name"));

                        if (map.containsKey("cover_image_id")) {
                            provider.coverImageId = (String) map.get("cover_image_id");
                        }

                        ArrayList<String> countries = null;
                        if (map.containsKey("countries")) {
                            countries = (ArrayList<String>) map.get("countries");
                            provider.countries = countries.toArray(new String[countries.size()]);
                        }

                        ArrayList<String> providerLanguages = null;
                        if (map.containsKey("languages")) {
                            providerLanguages = (ArrayList<String>) map.get("languages");
                            provider.languages = providerLanguages.toArray(new String[providerLanguages.size()]);
                        }

                        if (map.containsKey("category_name")) {
                            provider.setCategory((String) map.get("category_name"));
                        } else if (map.containsKey("category_id")) {
                            provider.setCategory((int) map.get("category_id"));
                        }

                        boolean add = false;

                        // Take country "de" and languages [de]. If the build supports neither, a
                        // provider with languages [en, fr] is added and one with [fr] is not. If
                        // "de" is supported, a provider listing countries [de] is added even when
                        // it has no languages.
                        if (providerLanguages == null && countries == null) {
                            //Add language-less or country-less channels
                            add = true;
                        } else if (countrySupported || localeSupported) {
                            //We have a match for either country or language
                            if (countries != null && !TextUtils.isEmpty(countryCode) && countries.contains(countryCode)) {
                                //The provider supports our country
                                add = true;
                            } else if (providerLanguages != null) {
                                for (String lang : providerLanguages) {
                                    if ((!onlyDefaults && languages.contains(lang)) ||
                                            (onlyDefaults && TextUtils.equals(locale, lang))) {
                                        //The provider supports our language
                                        add = true;
                                        break;
                                    }
                                }
                            }
                        } else {
                            //Show English based providers if there is no match
                            if (providerLanguages != null && providerLanguages.contains("en")) {
                                add = true;
                            }
                        }

                        // Runs after the match, so a provider type unsupported on this device is
                        // dropped even when it matches.
                        if (add) {

                            // Skip Facebook, Twitter and Feedly providers when unsupported
                            if ((provider.type == 2 && !Common.isFbSupported())
                                    || (provider.type == 3 && !Common.isTwitterSupported()) ||
                                    (provider.type == 0 && !Common.isFeedlySupported())) {
                                add = false;
                            }
                        }

                        if (add) {
                            fixedProviders.add(provider);
                        }
                    }
                }

                // Entries already cached stay, and new ones overwrite by id. The cache is created
                // only on this path, so a defaults-only call never fills it for isFixedProvider or
                // getFixedProvider.
                if (!onlyDefaults) {
                    // Cache all fixed providers for easy retrieval in future calls
                    if (fixedProvidersCache == null) {
                        fixedProvidersCache = new Hashtable<>();
                    }
                    for (ProviderData provider : fixedProviders) {
                        fixedProvidersCache.put(provider.id, provider);
                    }
                }
            } catch (IOException e) {
                ExceptionHandler.logException(e);
            }
        } else {
            // Read from fixed providers cache
            fixedProviders = new ArrayList<>(fixedProvidersCache.values());
        }

        return fixedProviders;
    }

    /**
     * Built by readFixedProviders(false) and null until then. isFixedProvider and getFixedProvider
     * trigger that read on demand.
     */
    private Hashtable<String, ProviderData> fixedProvidersCache;

    /**
     * The default providers of the user's language (already stored) become the selection.
     */
    public void renewProvidersWithLocale(String locale) {
        log("renewProvidersWithLocale " + locale);
        // Disables every enabled built-in provider, which also removes their push-received times.
        for (String providerId : getSelectedFixedProviders().keySet()) {
            setIsProviderEnabled(providerId, false);
        }
        // Stores the default fixed providers for the stored default language as the custom
        // provider set, replacing any custom providers already stored.
        setCustomProviders(readFixedProviders(true));
    }

    /**
     * Feedly's API base URL: a setting, so runs can point it at this machine.
     */
    public String getFeedlyBaseUrl() {
        // A stored value is returned in place of the feedly_base_url string resource.
        return settings.getString("com.newsflashapp.usnews.gnrlprf74", appContext.getString(R.string.feedly_base_url));
    }

    /**
     * Checks the built-in map first, then the cache of resource providers, reading the resource
     * first if the cache has not been built.
     */
    public boolean isFixedProvider(String id) {

        if (Providers.providersByKey.containsKey(id))
            return true;

        if (fixedProvidersCache == null) {
            readFixedProviders(false);
        }
        return fixedProvidersCache.containsKey(id);
    }

    /**
     * Returns null for an id that neither the built-in map nor the resource providers know.
     */
    public ProviderData getFixedProvider(String id) {
        if (Providers.providersByKey.containsKey(id))
            return Providers.providersByKey.get(id);

        if (fixedProvidersCache == null) {
            readFixedProviders(false);
        }
        return fixedProvidersCache.get(id);
    }

    public void setLatestPushReceivedTime(final Article article, boolean applyNow) {
        setLatestPushReceivedTime(article.providerId, article.receivedTime, applyNow);
    }

    /**
     * applyNow true takes the store's commit path. False uses apply, and a batch of such calls can
     * be followed by commitLatestPushReceivedTime.
     */
    public void setLatestPushReceivedTime(final String providerId, long time, boolean applyNow) {
        pushReceivedTimes.put(providerId, time);
        if (applyNow)
            pushReceivedTimes.commit();
        else
            pushReceivedTimes.apply();
    }

    public void commitLatestPushReceivedTime() {
        pushReceivedTimes.apply();
    }

    public void deleteLatestPushReceivedTime(final String providerId) {
        pushReceivedTimes.remove(providerId).apply();
    }

    /**
     * Returns the live store rather than a snapshot, so callers see current values and any writes
     * through it change this class's state.
     */
    public PersistentData getLatestPushReceivedTime() {
        return pushReceivedTimes;
    }

    /**
     * Keeps the largest time seen per provider: crawledTime for Feedly articles and publishedTime
     * for every other article. For example, articles from one provider with times 5 and 9 against
     * a stored 7 leave 9.
     */
    public void setLatestProviderCrawledTime(List<? extends Article> articles, boolean commit) {
        boolean shouldCommit = false;

        for (Article article : articles) {

            long newTime;

            if (article instanceof FeedlyArticle) {
                newTime = ((FeedlyArticle) article).crawledTime;
            } else {
                newTime = article.publishedTime;
            }

            if (getLatestProviderCrawledTime(article.providerId) < newTime) {
                shouldCommit = true;
                latestCrawledTimes.put(article.providerId, newTime).apply();
            }
        }

        if (shouldCommit && commit)
            latestCrawledTimes.apply();
    }

    public long getLatestProviderCrawledTime(String providerId) {
        return latestCrawledTimes.getLong(providerId, 0L);
    }

    /**
     * Runs only when the app may draw overlays. It resets the badge count of the first mini app
     * that Zentania returns, and pushes the update only if the count was positive.
     */
    public void clearNotificationsBadge() {

        if (Utils.canDrawOverlays(appContext)) {
            Zentania zentania = Zentania.getInstance(appContext);
            ArrayList<ZentaniaMiniApp> apps = zentania.getAllMiniApps();

            if (!apps.isEmpty()) {
                ZentaniaMiniApp miniApp = apps.get(0);

                if (miniApp.notificationBadgeNumber > 0) {
                    miniApp.notificationBadgeNumber = 0;
                    zentania.updateMiniApp(miniApp.getAppId(), miniApp);
                }
            }
        }
    }

    /**
     * Always returns 0 and changes nothing.
     */
    public int incrementTabBadge() {
        return 0;
    }

    public String getUpdateDialogVersion() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf26", "");
    }

    public void setUpdateDialogVersion(String updateVersion) {
        settings.put("com.newsflashapp.usnews.gnrlprf26", updateVersion).apply();
    }

    /**
     * Shows the update dialog when a stored update version exists, Utils.compareVersions returns 1
     * for it against the installed version name, and more than three hours have passed since
     * getLastUpdateMessageTime. This method does not set that time itself. Otherwise a stored
     * update version is cleared, so a version already installed stops prompting.
     */
    public void showUpdateDialogIfNeeded(Activity activity) {
        try {
            String versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            String updateVersionName = getUpdateDialogVersion();
            if (updateVersionName.length() > 0 && Utils.compareVersions(updateVersionName, versionName) == 1) {
                if (System.currentTimeMillis() - getLastUpdateMessageTime() > updateMessageInterval) {
                    UpdateDialog dialog = new UpdateDialog(activity);
                    dialog.showDlg();
                }
            } else if (!TextUtils.isEmpty(getUpdateDialogVersion())) {
                setUpdateDialogVersion("");
            }
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void setLastUpdateMessageTime() {
        settings.put("com.newsflashapp.usnews.gnrlprf27", System.currentTimeMillis()).apply();
    }

    public long getLastUpdateMessageTime() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf27", 0L);
    }

    public long getLastZentaniaMiniAppId() {
        return settings.getLong("com.newsflashapp.usnews.gnrlprf5", 0L);
    }

    public void saveLastZentaniaMiniAppId(long id) {
        settings.put("com.newsflashapp.usnews.gnrlprf5", id).apply();
    }

    /**
     * A saved value, even an empty one, is returned in place of SharedAppUtils' default; only a
     * missing key uses the default.
     */
    public String getMopubKeywords() {
        String savedKeywords = settings.getString("com.newsflashapp.usnews.gnrlprf71", null);
        return savedKeywords == null ? SharedAppUtils.get().getDefaultMopubKeywords() : savedKeywords;
    }

    /**
     * Non-null while an interstitial is shown for a link that has not been opened yet. It is set
     * by openLinkWithInterstitial and cleared at the start of each openLink.
     */
    public static ArticleLink pendingLink;
    /**
     * Time in ms at which pendingLink was last set; openLink does not reset it.
     */
    public static long pendingLinkTime;

    public void openLink(Context context, final ArticleLink link, boolean forceInternalReader) {
        ApplicationContext app = ApplicationContext.get(context);
        // Clears the pending link first, so a link opened after the interstitial closes no longer
        // counts as pending.
        Api.pendingLink = null;

        if (!TextUtils.isEmpty(link.url)) {
            if (!ProviderUtils.openInAppLink(app, link.url, link.providerId)) {
                if (forceInternalReader && !link.url.startsWith("market://")) {
                    openUrlInInternalReader(context, link);
                } else {
                    openArticleInExternalApp(app, link);
                }
            }
        }
    }

    /**
     * Passes the provider-adjusted URL and the link's string form to ReaderActivity. It asks
     * getProviderArticleUrl with true here, where the external path passes false.
     */
    private void openUrlInInternalReader(Context context, final ArticleLink link) {
        ApplicationContext app = ApplicationContext.get(context);
        String url = ProviderUtils.getProviderArticleUrl(app, link.url, link.providerId, true);
        log("Opening URL: " + url);
        Intent i = new Intent(app, ReaderActivity.class);
        i.putExtra("url", url);
        i.putExtra("article", link.toString());
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context such as the application.
        if (context instanceof ApplicationContext)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(app, app.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * If interstitial ad 1 is loaded, stores the link as pending and opens it from the ad's close
     * callback. Otherwise it opens the link at once and records an Analytics event. Both paths
     * pass the ApplicationContext, so the reader path in openLink adds FLAG_ACTIVITY_NEW_TASK.
     */
    public void openLinkWithInterstitial(Context context, final ArticleLink link,
                                         AdsProvider adsProvider, final boolean forceInternalReader) {
        final ApplicationContext app = ApplicationContext.get(context);
        if (adsProvider != null && adsProvider.isAdLoaded(1)) {
            log("openLinkWithInterstitial " + link.toString());
            Api.pendingLink = link;
            Api.pendingLinkTime = System.currentTimeMillis();
            adsProvider.setOnInterstitialAdClose(new Runnable() {
                @Override
                public void run() {
                    openLink(app, link, forceInternalReader);
                }
            });
            adsProvider.showInterstitial();
        } else {
            openLink(app, link, forceInternalReader);
            Analytics.getInstance(app).sendEvent("Ads",
                    "Cancel Interstitial Ad", "No Ad Loaded");
        }
    }

    /**
     * Sends a link with protocol 1 and a URL that FBUtils recognizes to the Facebook app, when the
     * package built from the prefix is installed, passing the raw link URL. Every other link opens
     * the provider-adjusted URL in a browser.
     */
    public void openArticleInExternalApp(final ApplicationContext appContext, final ArticleLink link) {
        String url = ProviderUtils.getProviderArticleUrl(appContext, link.url, link.providerId, false);
        log("Opening URL: " + url);
        String packagePrefix = "com.facebook";
        if (!TextUtils.isEmpty(link.url)) {
            if (link.protocol == 1 && FBUtils.getInstance().isFacebookUrl(link.url)
                    && Utils.isPackageInstalled(packagePrefix + ".katana", appContext)) {
                openArticleInFbApp(appContext, link.url);
            } else {
                openUrlInExternalBrowser(appContext, url);
            }
        }
    }

    private void openArticleInFbApp(final ApplicationContext appContext, final String url) {
        // Open the post in the Facebook app using the path that follows "facebook.com/"
        String prefix = "facebook.com/";
        String id = url.substring(url.indexOf(prefix) + prefix.length(), url.length());
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://post/" + id));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no handler for the fb scheme, the raw URL opens in a browser instead; other errors
        // are only logged.
        try {
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No Facebook app, open in browser
            openUrlInExternalBrowser(appContext, url);
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }
    }

    public void openUrlInExternalBrowser(final ApplicationContext appContext, final String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        // Browser.EXTRA_APPLICATION_ID lets a browser reuse one window for links from this package
        // instead of opening a new one each time.
        i.putExtra(Browser.EXTRA_APPLICATION_ID, appContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            appContext.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(appContext, appContext.getString(R.string.browser_app_not_exist), Toast.LENGTH_SHORT).show();
        }
    }

    // CSV parse of the channels database
    public List<ProviderData> readChannelsDB(boolean onlyLocal) {
        // Reads each CSV row as: 0 name, 1 domain, 2 ';'-separated package names, 3 location, 4 a
        // flag that is true for built-in providers, 5 category, 6 source id. A row that throws is
        // logged and skipped; this includes a short row and a built-in row whose lookup returns
        // nothing.
        List<ProviderData> providers = new ArrayList<>();
        CSVReader r = null;
        try {
            r = new CSVReader(new InputStreamReader(appContext.getAssets().open("channels_db.csv")), 1);
            String[] nextLine;
            while ((nextLine = r.readNext()) != null) {

                ProviderData provider = new ProviderData();

                try {

                    // With onlyLocal, rows without a location are skipped.
                    if (onlyLocal && TextUtils.isEmpty(nextLine[3])) {
                        continue;
                    }

                    // Boolean.valueOf is true only for "true", ignoring case, so any other text,
                    // including an empty cell, marks the row external.
                    provider.isExternal = !Boolean.valueOf(nextLine[4]);

                    if (provider.isExternal) {
                        // External ids are the decimal hashCode of the source id, the same scheme
                        // readFixedProviders uses for types other than 2 and 3. The same source
                        // therefore gets the same id from both readers.
                        provider.id = provider.channelId = String.valueOf(nextLine[6].hashCode());
                        provider.sourceId = nextLine[6];
                        // A location also serves as the category; otherwise column 5 is used.
                        if (!TextUtils.isEmpty(nextLine[3])) {
                            provider.location = nextLine[3];
                            provider.setCategory(provider.location);
                        } else {
                            provider.setCategory(nextLine[5]);
                        }
                        provider.setProviderName(nextLine[0]);
                        if (!TextUtils.isEmpty(nextLine[2]))
                            provider.packageNames = nextLine[2].split(";");
                    } else {
                        // Built-in rows reuse the object held in Providers.providersByKey, so the
                        // domain set below is written onto that shared instance.
                        provider = Providers.providersByKey.get(getProviderId(nextLine[6]));
                    }

                    provider.domain = nextLine[1];

                    providers.add(provider);
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }

        return providers;
    }

    /**
     * Reads rows as name, latitude, longitude and state. A row that fails partway is still added
     * with the fields set before the failure, and empty coordinate cells are left unset.
     */
    public List<LocationData> readLocationsDB() {
        List<LocationData> locations = new ArrayList<>();
        CSVReader r = null;
        try {
            r = new CSVReader(new InputStreamReader(appContext.getAssets().open("locations.csv")), 1);
            String[] nextLine;
            while ((nextLine = r.readNext()) != null) {

                LocationData locationData = new LocationData();

                try {
                    locationData.name = nextLine[0];
                    if (!TextUtils.isEmpty(nextLine[1]))
                        locationData.latitude = Double.valueOf(nextLine[1]);
                    if (!TextUtils.isEmpty(nextLine[2]))
                        locationData.longitude = Double.valueOf(nextLine[2]);
                    locationData.state = nextLine[3];
                } catch (Exception e) {
                    ExceptionHandler.logException(e);
                }

                locations.add(locationData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }

        return locations;
    }

    public String getUserCountry() {
        return settings.getString("com.newsflashapp.usnews.gnrlprf70", "");
    }

    public void setUserCountry(String country) {
        settings.put("com.newsflashapp.usnews.gnrlprf70", country).apply();
    }

    /**
     * A stored comma-separated list is used when present; for example, "en,es" gives [en, es].
     * With nothing stored, the device locale's language is the only entry. The returned list
     * cannot be resized.
     */
    public List<String> getUserLanguages() {
        String userLanguage = settings.getString("com.newsflashapp.usnews.gnrlprf69", "");
        List<String> languages = Collections.emptyList();
        try {
            languages = TextUtils.isEmpty(userLanguage) ? Collections.singletonList(Locale.getDefault().getLanguage()) : Arrays.asList(userLanguage.split(","));
        } catch (Exception e) {
            ExceptionHandler.logException(e);
        }

        return languages;
    }

    /**
     * A single language is returned as is. With several, the device language is returned if
     * listed, otherwise the first. An empty list returns null. For [fr, en] on an English device
     * the result is en.
     */
    public String getUserDefaultLanguage() {
        List<String> languages = getUserLanguages();
        String defaultLanguage = null;
        if (languages.size() == 1) {
            defaultLanguage = languages.get(0);
        } else if (languages.size() > 1) {
            String systemLang = Locale.getDefault().getLanguage();
            for (String language : languages) {
                if (TextUtils.equals(language, systemLang)) {
                    defaultLanguage = language;
                    break;
                }
            }
            if (defaultLanguage == null)
                defaultLanguage = languages.get(0);
        }
        return defaultLanguage;
    }

    /**
     * Stored comma-joined, the form that getUserLanguages splits.
     */
    public void setUserLanguages(List<String> languages) {
        settings.put("com.newsflashapp.usnews.gnrlprf69", TextUtils.join(",", languages)).apply();
    }

    /**
     * Collects, without duplicates, the language of every available locale whose country matches
     * case-insensitively and whose language this build supports; if none match, it uses the device
     * language. For "ca", the locales en_CA and fr_CA give en and fr when both are supported, in
     * the order the platform lists them.
     */
    public ArrayList<String> getLanguageByCountry(String country) {
        ArrayList<String> languages = new ArrayList<>();

        List<String> supportedLanguages = Arrays.asList(BuildConfig.SUPPORTED_LANGUAGES);

        if (!TextUtils.isEmpty(country)) {
            for (Locale l : Locale.getAvailableLocales()) {
                if (l.getCountry().equalsIgnoreCase(country) && supportedLanguages.contains(l.getLanguage()) && !languages.contains(l.getLanguage())) {
                    languages.add(l.getLanguage());
                }
            }
        }

        if (languages.isEmpty()) {
            //Set default if empty
            languages.add(Locale.getDefault().getLanguage());
        }

        return languages;
    }

    /**
     * Reverse-geocodes to at most one address, localized for Locale.US. A null location, an I/O
     * failure or an empty result returns null.
     */
    public Address getAddressFromLocation(final Location location) {

        if (location != null) {
            Geocoder gcd = new Geocoder(appContext, Locale.US);

            List<Address> addresses = null;
            try {
                addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException ignored) {
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        }

        return null;
    }

    /**
     * Returns the address's country code, or null when getAddressFromLocation finds no address.
     */
    public String getCountryFromLocation(final Location location) {

        Address address = getAddressFromLocation(location);
        if (address != null) {
            return address.getCountryCode();
        } else {
            return null;
        }
    }

    /**
     * Works only for US addresses. Entries whose state equals the address's admin area are
     * candidates, and exactly one candidate returns its name at once. None or several fall back to
     * the nearest location by straight-line distance, among the candidates if any, else among
     * every location. Any other country, a null location or no address returns null.
     */
    public String getDefaultLocation(final Location location, List<LocationData> locationsDB) {
        if (location != null) {
            Address address = getAddressFromLocation(location);
            if (address != null && TextUtils.equals(address.getCountryCode(), "US")) {
                List<LocationData> filtered = new ArrayList<>();

                for (LocationData data : locationsDB) {
                    if (TextUtils.equals(address.getAdminArea(), data.state)) {
                        filtered.add(data);
                    }
                }
                if (filtered.isEmpty() || filtered.size() > 1) {

                    float min = 0;
                    String closestName = null;

                    //Get closest location on state
                    List<LocationData> toCheck = !filtered.isEmpty() ? filtered : locationsDB;
                    for (LocationData l : toCheck) {
                        final Location providerLocation = new Location("dest");
                        providerLocation.setLatitude(l.latitude);
                        providerLocation.setLongitude(l.longitude);

                        final float meters = location.distanceTo(providerLocation);

                        // A min of 0 doubles as "not set yet", so the first location checked
                        // becomes the starting closest one.
                        if (min == 0 || meters < min) {
                            min = meters;
                            closestName = l.name;
                        }
                    }

                    return closestName;
                } else {
                    return filtered.get(0).name;
                }
            }
        }

        return null;
    }

    /**
     * Keeps external channels whose location equals the given one exactly; a null location matches
     * only channels whose location is null.
     */
    public List<ProviderData> getDefaultLocalChannels(List<ProviderData> channels, String location) {
        List<ProviderData> localChannels = new ArrayList<>();
        for (ProviderData channel : channels) {
            if (channel.isExternal && TextUtils.equals(channel.location, location))
                localChannels.add(channel);
        }
        return localChannels;
    }

    /**
     * Enables a channel if any of its packages is installed, or if its domain appears as a
     * substring of a bookmarked URL or of one of the 10 most visited URLs. The checks run in that
     * order and stop at the first hit. A channel with neither packages nor a domain is never
     * enabled.
     */
    public List<ProviderData> getDefaultEnabledChannels(List<ProviderData> channels) {
        List<ProviderData> enabledChannels = new ArrayList<>();

        //Get bookmarks urls
        List<String> bookmarks = Utils.getBookmarks(appContext);

        //Get Most visited urls
        List<String> mostVisitedUrls = Utils.getMostVisitedUrls(appContext, 10);

        for (ProviderData channel : channels) {

            boolean enabled = false;

            if (channel.packageNames != null) {
                // Check for recognized sources
                for (String source : channel.packageNames) {
                    if (Utils.isPackageInstalled(source, appContext)) {
                        enabled = true;
                        break;
                    }
                }
            }

            if (!enabled && !TextUtils.isEmpty(channel.domain)) {
                // Check for bookmarked urls
                for (String url : bookmarks) {
                    if (url.contains(channel.domain)) {
                        enabled = true;
                        break;
                    }
                }
            }

            if (!enabled && !TextUtils.isEmpty(channel.domain)) {
                // Check for frequent urls
                for (String url : mostVisitedUrls) {
                    if (url.contains(channel.domain)) {
                        enabled = true;
                        break;
                    }
                }
            }

            if (enabled) {
                enabledChannels.add(channel);
            }
        }

        return enabledChannels;
    }

    /**
     * Routes every message in this class through Utils.d, with "Api" as the second argument.
     */
    private void log(String str) {
        Utils.d(str, "Api");
    }
}
