package com.zentania.newsflash.common.datasets;

import android.content.Context;

/**
 * A news source: a fixed provider of Providers, an entry of the bundled providers list or
 * channels database, or a custom (external) provider. Stored as JSON (toString/fromJson).
 */
public class ProviderData {
    public String id;
    public String channelId;
    public String sourceId;
    public String feedId;
    /**
     * 0 Feedly, 2 Facebook, 3 Twitter.
     */
    public int type;
    public int subType;
    public boolean isExternal;
    public String location;
    public String domain;
    public String[] packageNames;
    public String[] countries;
    public String[] languages;
    public String coverImageId;
    public String selectionName;
    public String categoryName;
    public int categoryId;

    // Fields of the fixed providers (Providers)
    /**
     * Appended to the id, after "-", to make the provider key; null keeps the key equal to the id.
     */
    public String keySuffix;
    /**
     * Puts the provider in Providers.providerKeys.
     */
    public boolean hasProviderKey;
    public String feedUrl;
    public String encoding;
    /**
     * The sixth value of each Providers entry; nothing in the code reads it.
     */
    public boolean feedFlag;

    private String name;

    public ProviderData() {
    }

    public ProviderData(String id, String keySuffix, boolean hasProviderKey, String feedUrl, String encoding,
                        boolean feedFlag, String[] packageNames, String name) {
        this.id = id;
        this.keySuffix = keySuffix;
        this.hasProviderKey = hasProviderKey;
        this.feedUrl = feedUrl;
        this.encoding = encoding;
        this.feedFlag = feedFlag;
        this.packageNames = packageNames;
        this.name = name;
    }

    public ProviderData setCategory(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    /**
     * The category_id of the bundled providers list.
     */
    public ProviderData setCategory(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public void setProviderName(String name) {
        this.name = name;
    }

    public String getProviderName() {
        return name;
    }

    public String getProviderName(Context context) {
        return name;
    }

    public void setProviderSelectionName(String selectionName) {
        this.selectionName = selectionName;
    }

    public static ProviderData fromJson(String json) {
        return Json.read(ProviderData.class, json);
    }

    @Override
    public String toString() {
        return Json.write(this);
    }
}
