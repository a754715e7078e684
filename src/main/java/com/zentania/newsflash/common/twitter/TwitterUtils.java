/*
 * Builds the provider id for a Twitter source by putting "tw_" in front of its id, through one
 * shared instance.
 */
package com.zentania.newsflash.common.twitter;

/**
 * Twitter sources: provider ids.
 */
public class TwitterUtils {

    private static final TwitterUtils instance = new TwitterUtils();

    public static TwitterUtils getInstance() {
        return instance;
    }

    public String getProviderId(String id) {
        return "tw_" + id;
    }
}
