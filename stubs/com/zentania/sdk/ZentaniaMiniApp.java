/*
 * Stand-in for com.zentania.sdk.ZentaniaMiniApp (the maker's floating bubble SDK, not rebuilt).
 * One mini app (bubble) as the Zentania registry keeps it; the id is given by Zentania.addMiniApp.
 */
package com.zentania.sdk;

import android.content.Intent;

public class ZentaniaMiniApp {

    public int notificationBadgeNumber;
    public String text;
    public int size;
    public int opacity;
    public boolean showOnLockScreen;
    public Intent clickIntent;

    long appId;

    public long getAppId() {
        return appId;
    }
}
