/*
 * Stand-in for com.zentania.sdk.Zentania (the maker's floating bubble SDK, not rebuilt). A plain
 * process-wide, in-memory registry of mini apps; it draws no overlay.
 */
package com.zentania.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class Zentania {

    private static Zentania instance;

    private final Map<Long, ZentaniaMiniApp> miniApps = new LinkedHashMap<>();
    private long lastId;

    private Zentania() {
    }

    public static synchronized Zentania getInstance(Context context) {
        if (instance == null) {
            instance = new Zentania();
        }
        return instance;
    }

    /** In the order they were added. */
    public synchronized ArrayList<ZentaniaMiniApp> getAllMiniApps() {
        return new ArrayList<>(miniApps.values());
    }

    /** Registers the app under a new id, which is set on it and returned. */
    public synchronized long addMiniApp(ZentaniaMiniApp app) {
        app.appId = ++lastId;
        miniApps.put(app.appId, app);
        return app.appId;
    }

    /** Replaces the app registered under appId; an unknown id changes nothing. */
    public synchronized void updateMiniApp(long appId, ZentaniaMiniApp app) {
        if (miniApps.containsKey(appId)) {
            app.appId = appId;
            miniApps.put(appId, app);
        }
    }

    /** @return the app registered under appId, or null */
    public synchronized ZentaniaMiniApp getMiniApp(long appId) {
        return miniApps.get(appId);
    }
}
