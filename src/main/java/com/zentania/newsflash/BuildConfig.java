package com.zentania.newsflash;

/**
 * Build constants read by the app (written by hand: the Maven build generates none).
 */
public final class BuildConfig {
    public static final String[] SUPPORTED_LANGUAGES = AppConsts.supportedLanguages;
    public static final String[] SUPPORTED_COUNTRIES = {"us"};
}
