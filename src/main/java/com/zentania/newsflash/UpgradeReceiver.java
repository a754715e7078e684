/*
 * Receives broadcasts, stores the latest context and intent in fields, and logs a debug message
 * only when the action is a package replacement.
 */
package com.zentania.newsflash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpgradeReceiver extends BroadcastReceiver {
    private Intent lastIntent;
    private Context appContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.appContext = context;
        this.lastIntent = intent;

        // Other actions are still stored but log nothing.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)) {
            this.logMessage("Broadcast Received PACKAGE_REPLACED");
        }
    }

    private void logMessage(String message) {
        // The tag works out to "MivzakonUsNews| UpgradeReceiver".
        Log.d("MivzakonUsNews| " + UpgradeReceiver.class.getSimpleName(), message);
    }
}
