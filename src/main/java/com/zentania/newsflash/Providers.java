package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.ProviderData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Providers {

    // Create a list of provider keys (provider id + key)
    public final static Map<String, String> providerKeys; /* provider id, provider key */
    public final static ArrayList<String> providerIds;
    /**
     * Maps each key to its data, for every provider regardless of hasProviderKey.
     */
    public final static Map<String, ProviderData> providersByKey; /* provider key, provider data */
    public final static String[] emptyStrings = new String[0];

    private static Map<String, SimpleDateFormat> dateFormatCache = null;

    static {

        // This is where you should add your providers data
        ArrayList<ProviderData> providersList = new ArrayList<>();
        providersList.add(new ProviderData("nbc", null, true, "http://feeds.nbcnews.com/feeds/topstories", "utf-8", false, new String[]{"com.zumobi.msnbc", "com.breakingnews", "com.nbcnews.today", "com.msnbc.nightlynews"}, "NBC News").setCategory("News"));
        providersList.add(new ProviderData("huff", null, true, "http://www.huffingtonpost.com/feeds/index.xml", "utf-8", true, new String[]{"com.huffingtonpost.android", "ymcom.dshare.huffington.mag"}, "Huffington Post").setCategory("News"));
        providersList.add(new ProviderData("time", null, true, "http://time.com/feed", "utf-8", true, new String[]{"com.Time"}, "TIME").setCategory("News"));
        providersList.add(new ProviderData("fox", null, true, "http://feeds.foxnews.com/foxnews/latest?format=xml", "utf-8", true, new String[]{"com.foxnews.android", "com.mylocaltv.wfxt", "com.vervewireless.droid.foxwttg", "com.cmgdigital.ktvutvhandset", "com.vervewireless.droid.foxkdfw", "com.vervewireless.droid.foxwtvt", "com.vervewireless.com.droid.foxwaga", "com.fox.droid.foxksaz"}, "Fox News").setCategory("News"));
        providersList.add(new ProviderData("yahoo", null, true, "http://news.yahoo.com/rss", "utf-8", true, new String[]{"com.yahoo.mobile.client.android.yahoo"}, "Yahoo News").setCategory("News"));
        providersList.add(new ProviderData("nytimes", null, true, "http://rss.nytimes.com/services/xml/rss/nyt/HomePage.xml", "utf-8", false, new String[]{"com.nytimes.android"}, "The New York Times").setCategory("News"));
        providersList.add(new ProviderData("abc", null, true, "http://feeds.abcnews.com/abcnews/topstories", "utf-8", true, new String[]{"com.abc.abcnews"}, "ABC News").setCategory("News"));
        providersList.add(new ProviderData("reuters", null, true, "http://feeds.reuters.com/reuters/topNews?format=xml", "utf-8", true, new String[]{"com.thomsonreuters.reuters"}, "Reuters").setCategory("News"));
        providersList.add(new ProviderData("wpost", null, true, "http://feeds.washingtonpost.com/rss/politics", "utf-8", false, new String[]{"com.washingtonpost.android"}, "Washington Post").setCategory("News"));
        providersList.add(new ProviderData("mashable", null, true, "http://feeds.mashable.com/Mashable?format=xml", "utf-8", true, new String[]{"com.mashable.android.phoenix"}, "Mashable").setCategory("News"));
        providersList.add(new ProviderData("buzz", null, true, "http://www.buzzfeed.com/index.xml", "utf-8", true, new String[]{"com.buzzfeed.android"}, "BuzzFeed").setCategory("Entertainment"));
		providersList.add(new ProviderData("hr", null, true, "http://feeds.feedburner.com/thr/news", "utf-8", true, new String[]{"com.prometheus.thr.android"}, "Hollywood Reporter").setCategory("Entertainment"));
        providersList.add(new ProviderData("tc", null, true, "http://feeds.feedburner.com/TechCrunch", "utf-8", true, new String[]{"com.aol.mobile.techcrunch"}, "TechCrunch").setCategory("Technology"));
        providersList.add(new ProviderData("engadget", null, true, "http://www.engadget.com/rss-full.xml", "utf-8", true, new String[]{"com.aol.mobile.engadget"}, "Engadget").setCategory("Technology"));
        providersList.add(new ProviderData("xda", null, true, "http://www.xda-developers.com/feed", "utf-8", true, new String[]{"com.quoord.tapatalkxda.activity", "com.quoord.tapatalkxdapre.activity", "com.xdadeveloperscom.diplodocus"}, "xda-developers News").setCategory("Technology"));
        providersList.add(new ProviderData("xda_ag", null, true, "http://forum.xda-developers.com/external.php?type=RSS2&forumids=530", "utf-8", true, new String[]{"com.quoord.tapatalkxda.activity", "com.quoord.tapatalkxdapre.activity", "com.xdadeveloperscom.diplodocus"}, "xda-developers Apps & Games").setCategory("Technology"));
        providersList.add(new ProviderData("br", null, true, "http://bleacherreport.com/articles/feed", "utf-8", true, new String[]{"com.bleacherreport.android.teamstream"}, "Bleacher Report").setCategory("Sport"));
        providersList.add(new ProviderData("espn", null, true, "http://sports.espn.go.com/espn/rss/news", "utf-8", true, new String[]{"om.espn.score_center"}, "ESPN").setCategory("Sport"));
        providersList.add(new ProviderData("forbes", null, true, "http://www.forbes.com/real-time/feed2", "utf-8", true, new String[]{"com.maz.forbesmagazine"}, "Forbes").setCategory("Finance"));
        providersList.add(new ProviderData("quartz", null, true, "http://qz.com/feed/", "utf-8", true, null, "Quartz").setCategory("Finance"));

        providerIds = new ArrayList<>();
        // Hashtable rejects null keys and values, so every provider needs a non-null id.
        final Map<String, String> providerKeysTemp = new Hashtable<>();
        final Map<String, ProviderData> providersByKeyTemp = new Hashtable<>();

        for (ProviderData data : providersList) {
            // Add to the providers list
            if (!providerIds.contains(data.id)) {
                providerIds.add(data.id);
            }

            // Add to the providers keys mapping
            String pKey = data.id;
            if (data.keySuffix != null) {
                // For example, id "nbc" with keySuffix "us" gives the key "nbc-us". Every listed
                // provider has a null keySuffix, so its key equals its id.
                pKey = pKey + "-" + data.keySuffix;
            }

            // Only providers with hasProviderKey set get an entry in providerKeys, but every provider
            // is added to providersByKey. A repeated key overwrites the earlier entry in either map.
            if (data.hasProviderKey) {
                providerKeysTemp.put(data.id, pKey);
            }
            providersByKeyTemp.put(pKey, data);
        }

        // Read-only views are published, so the maps can no longer change after class
        // initialization.
        providerKeys = Collections.unmodifiableMap(providerKeysTemp);
        providersByKey = Collections.unmodifiableMap(providersByKeyTemp);
    }

    /**
     * This method load all supported date formats in SimpleDateFormat merely once
     * for performance improvements. Each provider can process the list of loaded date
     * formats and use the correct SimpleDateFormat
     */
    public SimpleDateFormat getDateFormat(String providerId, String key) {
        // Providers without their own pattern fall back to "Default".
        return getDateFormatsMap().containsKey(providerId) ? getDateFormatsMap().get(providerId) : getDateFormatsMap().get("Default");
    }

    public Map<String, SimpleDateFormat> getDateFormatsMap() {
        // The cache is static and built on first use, so every instance shares the same
        // SimpleDateFormat objects.
        if (null == dateFormatCache) {
            this.initDateFormatsMap();
        }

        return dateFormatCache;
    }

    /**
     * Builds the date format cache from the date format of each provider.
     * The format of date for each channel should be added as a new item in the <b>map</b> variables in
     * the following format : <b>map.put("providerID", "dateFormat");</b>
     */
    private void initDateFormatsMap() {
        // Date Formats Map - this map will contain the date format processed for each provider.
        final Map<String, String> dateFormatMap = new HashMap<>();
        dateFormatMap.put("Default", "EEE, dd MMM yyyy HH:mm:ss Z");
        // This pattern has no zone field, which is why a fixed time zone is set on it below.
        dateFormatMap.put("espn", "EEE, dd MMM yyyy HH:mm:ss");

        dateFormatCache = new Hashtable<>(dateFormatMap.size());

        for (Map.Entry<String, String> timeFormatEntry : dateFormatMap.entrySet()) {
            // Locale.US makes English day and month names parse whatever the device locale is.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(timeFormatEntry.getValue(), Locale.US);
            dateFormatCache.put(timeFormatEntry.getKey(), simpleDateFormat);
        }

        // This runs after the loop because it needs the "espn" entry to exist. Without it, times
        // would be read in the device's default zone.
        dateFormatCache.get("espn").setTimeZone(TimeZone.getTimeZone("US/Eastern"));
    }
}
