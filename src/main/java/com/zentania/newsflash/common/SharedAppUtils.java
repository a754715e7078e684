package com.zentania.newsflash.common;

import android.app.Activity;
import android.content.Context;

import com.zentania.newsflash.AppUtils;

/**
 * Base of the app's AppUtils: the hooks an app fills in for its own needs.
 */
public abstract class SharedAppUtils {

    private static AppUtils instance;

    public static synchronized AppUtils get() {
        if (instance == null) {
            instance = new AppUtils();
        }
        return instance;
    }

    public abstract boolean shouldLoadChannelsFromDB();

    public abstract boolean shouldDisplayLocalChannels();

    public abstract void recordAppsFlyerAppResume(Activity activity);

    public abstract void recordAppsFlyerAppPause(Activity activity);

    /**
     * Extra delay in ms added before the first rate request.
     */
    public long delayRateRequest(Context context) {
        return 0;
    }

    public String getDefaultMopubKeywords() {
        return "";
    }
}
