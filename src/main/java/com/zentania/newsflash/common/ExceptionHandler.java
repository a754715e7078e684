/*
 * Writes a throwable's full stack trace to the error log.
 */
package com.zentania.newsflash.common;

import android.util.Log;

public class ExceptionHandler {

    public static void logException(Throwable e) {
        Log.e("ExceptionHandler", Log.getStackTraceString(e));
    }
}
