/*
 * Holds one referrer string, written and read as JSON through Json; bad input reads as null.
 */
package com.zentania.newsflash.common.datasets;

public class ReferrerData {
    public String referrer;

    public static ReferrerData fromJson(String json) {
        return Json.read(ReferrerData.class, json);
    }

    @Override
    public String toString() {
        return Json.write(this);
    }
}
