/*
 * Helpers for alerts, sorting and exiting the app. alertArticle wraps an article in a broadcast to
 * CommonBroadcastReceiver and hands it to alert. alert applies the notification setting and the
 * frequency limit, then shows either the bubble through showZentaniaBubble or a status-bar
 * notification, then sound and vibration, and records the time. The bubble's mini-app id is stored
 * in Api, so later calls update the same bubble instead of adding another.
 */
package com.zentania.newsflash.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.support.v4.app.NotificationCompat;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.AppUtils;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Common {

    /**
     * CommonBroadcastReceiver matches this action and opens the article carried in the "article"
     * extra.
     */
    public static final String ACTION_OPEN_ARTICLE = "com.zentania.newsflash.common.OPEN_ARTICLE";
    /**
     * Channel used on API 26 and above. Creating it again with the same id on every alert keeps
     * the existing channel.
     */
    private static final String CHANNEL_ID = "alerts";

    /**
     * The stored A/B value; when none is stored, AppUtils may generate one, which is then kept.
     */
    public static String getABTestingValue(Context context) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        String value = api.getABTestingValue();
        if (value == null) {
            value = AppUtils.generateAbTesting(context);
            // When generateAbTesting returns null, nothing is stored, so the next call tries to
            // generate a value again.
            if (value != null) {
                api.setABTestingValue(value);
            }
        }
        return value;
    }

    /**
     * Sort types: 1 newest published first (default), 2 oldest published first, 3 newest received
     * first.
     */
    public static void sortArticles(int sortType, List<? extends Article> articles) {
        // Descending orders swap the arguments. With published times 100 and 200, the default
        // order puts 200 first and type 2 puts 100 first. Any other type value uses the default.
        // Collections.sort is stable, so articles with equal times keep their input order.
        Comparator<Article> comparator;
        switch (sortType) {
            case 2:
                comparator = new Comparator<Article>() {
                    public int compare(Article a, Article b) {
                        return compareLongs(a.publishedTime, b.publishedTime);
                    }
                };
                break;
            case 3:
                comparator = new Comparator<Article>() {
                    public int compare(Article a, Article b) {
                        return compareLongs(b.receivedTime, a.receivedTime);
                    }
                };
                break;
            default:
                comparator = new Comparator<Article>() {
                    public int compare(Article a, Article b) {
                        return compareLongs(b.publishedTime, a.publishedTime);
                    }
                };
        }
        Collections.sort(articles, comparator);
    }

    /**
     * Compares instead of subtracting, since casting a long difference to int could flip its sign.
     */
    private static int compareLongs(long a, long b) {
        return a < b ? -1 : (a == b ? 0 : 1);
    }

    public static boolean isFbSupported() {
        return false;
    }

    public static boolean isTwitterSupported() {
        return false;
    }

    /**
     * CommonBroadcastReceiver polls type-0 custom providers only while this returns true.
     */
    public static boolean isFeedlySupported() {
        return true;
    }

    /**
     * The context is not used. After delay ms the main thread kills the whole process, not just
     * the current activities.
     */
    public static void exitApp(Context context, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        }, delay);
    }

    /**
     * Alerts the user of a new article; tapping the alert opens it.
     */
    public static void alertArticle(Context context, Article article) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        String providerName = api.getChannelName(article.providerId);
        // The article travels as its string form; the receiver parses it back with
        // ArticleLink.fromJson.
        Intent open = new Intent(context, CommonBroadcastReceiver.class)
                .setAction(ACTION_OPEN_ARTICLE)
                .putExtra("article", article.toString());
        // Using the article id's hash as the request code gives each article its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another article's extra.
        alert(context, article.title, providerName != null ? providerName : context.getString(R.string.app_name),
                PendingIntent.getBroadcast(context, article.id.hashCode(), open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The one place that alerts the user: nothing while notifications are off; within the
     * notification frequency the alert is only counted as skipped. Otherwise the bubble (when on
     * and allowed) or a status-bar notification, then sound and vibration as set.
     */
    public static void alert(Context context, String title, String text, PendingIntent onClick) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        if (!api.getShouldShowNotifications()) {
            return;
        }
        long now = System.currentTimeMillis();
        // The frequency is in seconds. With 60, an alert 30 s after the last shown one is only
        // counted, with no sound or vibration. The last time is not moved, so the window still
        // runs from the last alert that was shown.
        if (now - api.getLastNotificationTime() < api.getNotificationFrequency() * 1000) {
            api.setNumberOfSkippedNotifications(api.getNumberOfSkippedNotifications() + 1);
            return;
        }

        // The bubble needs the setting and overlay permission; Utils.canDrawOverlays treats
        // devices below API 23 as allowed. Otherwise a notification is shown instead.
        if (api.getShouldUseZentania() && Utils.canDrawOverlays(context)) {
            showZentaniaBubble(title, false, api, context, 1);
        } else {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= 26) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // The current time modulo Integer.MAX_VALUE gives each alert a new id, so alerts stack
            // as separate entries instead of replacing one another.
            manager.notify((int) (now % Integer.MAX_VALUE), new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(onClick)
                    .setAutoCancel(true)
                    .build());
        }

        if (api.getShouldSoundNotification()) {
            api.startAlarmSound();
        }
        if (api.getShouldVibrate()) {
            api.startVibrate();
        }
        // Recorded only after something was shown, which starts a new frequency window and resets
        // the skipped count.
        api.setLastNotificationTime(now);
        api.clearNumberOfSkippedNotifications();
    }

    public static void showZentaniaBubble(String text, boolean isUpdate, Api api, Context context, int badgeIncrement) {
        showZentaniaBubble(text, isUpdate, api, context, badgeIncrement, false);
    }

    /**
     * Creates the app's mini app in the bubble, or updates the existing one, with the stored size,
     * opacity and lock-screen setting. The badge grows by badgeIncrement while badges are on. The
     * text is shown when text bubbles are on or forceText is set; an update (isUpdate) keeps the
     * current text.
     */
    public static void showZentaniaBubble(String text, boolean isUpdate, Api api, Context context,
                                          int badgeIncrement, boolean forceText) {
        Zentania zentania = Zentania.getInstance(context);
        // When the stored id no longer resolves, a new mini app is built whose tap opens the app's
        // launch intent.
        ZentaniaMiniApp miniApp = zentania.getMiniApp(api.getLastZentaniaMiniAppId());
        boolean exists = miniApp != null;
        if (!exists) {
            miniApp = new ZentaniaMiniApp();
            miniApp.clickIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        miniApp.size = api.getBubbleSize();
        miniApp.opacity = api.getIconOpacity();
        miniApp.showOnLockScreen = api.getShouldShowOnLockScreen();
        // With badges on, a badge of 3 and an increment of 1 gives 4. Turning badges off resets
        // the badge to 0, so counting restarts when they are turned back on.
        miniApp.notificationBadgeNumber = api.getShouldShowBubbleBadge() ? miniApp.notificationBadgeNumber + badgeIncrement : 0;
        // An update keeps the existing text, so a mini app newly created during an update has no
        // text set.
        if (!isUpdate) {
            miniApp.text = api.getShouldShowNotificationText() || forceText ? text : null;
        }

        if (exists) {
            zentania.updateMiniApp(miniApp.getAppId(), miniApp);
        } else {
            // The id returned by addMiniApp is saved so later calls find and update this bubble.
            api.saveLastZentaniaMiniAppId(zentania.addMiniApp(miniApp));
        }
    }

    /**
     * True while the stored mini-app id still resolves to a bubble.
     */
    public static boolean isZentaniaBubbleExists(Context context) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        return Zentania.getInstance(context).getMiniApp(api.getLastZentaniaMiniAppId()) != null;
    }

    /**
     * Saves a test article and alerts it at once, so the user sees how an alert looks.
     */
    public static void generateTestArticle(Context context) {
        Api api = Api.getInstance(ApplicationContext.get(context));
        Article article = new Article();
        long now = System.currentTimeMillis();
        // The time-based id makes each test article distinct, which also gives its alert a new
        // request code.
        article.id = "test_" + now;
        article.providerId = "test";
        article.title = context.getString(R.string.test_article_title);
        article.url = context.getString(R.string.test_article_url);
        article.publishedTime = now;
        article.receivedTime = now;
        api.saveArticle(article);
        // This goes through alert, so with notifications off or inside the frequency window the
        // test article is saved but not shown.
        alertArticle(context, article);
    }
}
