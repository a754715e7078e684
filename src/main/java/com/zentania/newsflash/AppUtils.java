package com.zentania.newsflash;

import android.app.Activity;
import android.content.Context;

import com.zentania.newsflash.common.SharedAppUtils;

import java.util.concurrent.TimeUnit;

/**
 * Open the {@link com.zentania.newsflash.AppUtils} class and fill the blank methods with your implementation
 * so they will fit your app's implementation.
 */
public class AppUtils extends SharedAppUtils {

    /**
     * Computed with TimeUnit: one day is 86,400,000 ms, so three days is 259,200,000 ms.
     */
    private static final long oneDayInMillis = TimeUnit.DAYS.toMillis(1);
    private static final long threeDaysInMillis = TimeUnit.DAYS.toMillis(3);
    private static final long fiveDaysInMillis = TimeUnit.DAYS.toMillis(5);
    private static final long sevenDaysInMillis = TimeUnit.DAYS.toMillis(7);

    /**
     * Returns null for every context, so callers get no value from it.
     */
    public static String generateAbTesting(Context context) {
        return null;
    }

    /**
     * Both overrides return constants, so loading channels from the DB and showing local channels
     * never depend on context or settings.
     */
    @Override
    public boolean shouldLoadChannelsFromDB() {
        return true;
    }

    @Override
    public boolean shouldDisplayLocalChannels() {
        return true;
    }

    public void initApplication(Context context) {
        // Any onApplicationCreate related initialization should go in the following method:
    }

    public void initMainScreen(Context context) {
        // Any onActivityCreate related initialization should go in the following method:
    }

    @Override
    public void recordAppsFlyerAppResume(Activity activity) {
        // If you use AppsFlyer to track your app you can record it's state:
    }

    @Override
    public void recordAppsFlyerAppPause(Activity activity) {
        // If you use AppsFlyer to track your app you can record it's state:
    }
}
