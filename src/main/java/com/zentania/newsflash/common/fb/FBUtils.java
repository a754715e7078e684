package com.zentania.newsflash.common.fb;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Facebook sources: provider ids and the URL test.
 */
public class FBUtils {

    private static final FBUtils instance = new FBUtils();

    public static FBUtils getInstance() {
        return instance;
    }

    /**
     * A page's id and its sub type give one stable provider id, e.g. "fb_1234_1".
     */
    public String getProviderId(String id, int subType) {
        return "fb_" + id + "_" + subType;
    }

    public boolean isFacebookUrl(String url) {
        String host = TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
        return host != null && (host.equals("facebook.com") || host.endsWith(".facebook.com")
                || host.equals("fb.com") || host.endsWith(".fb.com"));
    }
}
