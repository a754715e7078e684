/*
 * Tests the Api's article store, deleted store, last-cleared and latest-time bookkeeping,
 * fixed-provider filtering and the channel and location databases. Each test goes through the
 * shared Api instance and then checks what it returned, or reads its SharedPreferences files by
 * name to see what it stored. The helpers build bare articles and turn results into sorted sets of
 * article ids or provider names, so checks that don't depend on order stay short. The counts such
 * as 95, 10 and 102 are chosen to push the stores just past their 100-entry cap.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.zentania.newsflash.Providers;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.LocationData;
import com.zentania.newsflash.common.datasets.ProviderData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApiStoreTest {

    /**
     * Preference files are opened through this same context, so the tests read exactly the files
     * the Api writes.
     */
    private final ApplicationContext app = ApplicationContext.get(RuntimeEnvironment.getApplication());
    /**
     * The shared instance keeps state such as a cached full read of the fixed providers, which is
     * why one test builds a separate Api to compare against it.
     */
    private final Api api = Api.getInstance(app);

    /**
     * Only id, provider, published time and title are set; every other field keeps its default, so
     * the assertions depend on these four alone.
     */
    private static Article art(String id, String providerId, long publishedTime, String title) {
        Article a = new Article();
        a.id = id;
        a.providerId = providerId;
        a.publishedTime = publishedTime;
        a.title = title;
        return a;
    }

    /**
     * Gives direct access to the Api's store files, for example "prf2" for stored articles, so a
     * test can plant entries or inspect keys.
     */
    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * A ProviderData maps to its provider name and anything else is cast to Article and maps to
     * its id. The TreeSet sorts the values and drops duplicates, so a test that cares about a
     * count checks the list size instead.
     */
    private static TreeSet<String> names(List<? extends Object> items) {
        TreeSet<String> names = new TreeSet<>();
        for (Object o : items)
            names.add(o instanceof ProviderData ? ((ProviderData) o).getProviderName() : ((Article) o).id);
        return names;
    }

    private static TreeSet<String> set(String... values) {
        return new TreeSet<>(Arrays.asList(values));
    }

    @Test
    public void savedArticleIsListedAndDeletedOneMovesToTheDeletedStore() {
        // A single save stores the article, so the list afterwards holds exactly this one entry
        // with its fields intact.
        api.saveArticle(art("a1", "nbc", 1000L, "Hello"));
        ArrayList<Article> all = api.getAllArticles();
        assertEquals(1, all.size());
        assertEquals("Hello", all.get(0).title);
        assertEquals("nbc", all.get(0).providerId);

        // Passing the listed copy shows that deleting by the stored article takes it out of the
        // main store and records it under the same id in the deleted store.
        api.deleteArticle(all.get(0));
        assertTrue(api.getAllArticles().isEmpty());
        assertEquals(set("a1"), names(api.getAllDeletedArticles()));
    }

    /**
     * 95 articles plus 10 more make 105, and the store keeps the newest 100 by published time,
     * dropping ids 1 to 5. Ids 1 to 3 belong to provider "a" and 4 to 5 to "b", so the newest
     * dropped time per provider is 3 for "a" and 5 for "b".
     */
    @Test
    public void saveArticlesKeepsTheNewest100AndDroppedOnesMoveLastCleared() {
        List<Article> old = new ArrayList<>();
        // The published time equals t, so the lowest ids are also the oldest articles.
        for (int t = 1; t <= 95; t++)
            old.add(art("id" + t, t <= 3 ? "a" : "b", t, null));
        api.saveArticles(old);
        List<Article> fresh = new ArrayList<>();
        for (int t = 96; t <= 105; t++)
            fresh.add(art("id" + t, "b", t, null));
        api.saveArticles(fresh);

        // Sizes are checked on the id set, which works because all ids are distinct.
        TreeSet<String> kept = names(api.getAllArticles());
        assertEquals(100, kept.size());
        for (int t = 1; t <= 5; t++)
            assertFalse(kept.contains("id" + t));
        assertTrue(kept.contains("id105"));
        assertEquals(3L, api.getLastClearedArticleTime("a"));
        assertEquals(5L, api.getLastClearedArticleTime("b"));

        // A single save makes room only once more than 100 are stored, dropping the oldest.
        api.saveArticle(art("x1", "c", 300L, null));
        // With 100 stored, one more save leaves 101 and drops nothing.
        assertEquals(101, api.getAllArticles().size());
        // With 101 stored, the next save leaves 101 again. It drops id6 (time 6, provider "b"),
        // the oldest one left after the batch trim.
        api.saveArticle(art("x2", "c", 301L, null));
        kept = names(api.getAllArticles());
        assertEquals(101, kept.size());
        assertFalse(kept.contains("id6"));
        assertTrue(kept.contains("x2"));
        // The last-cleared time for "b" moves from 5 to the dropped article's time, 6.
        assertEquals(6L, api.getLastClearedArticleTime("b"));
    }

    /**
     * Deletes 102 distinct ids, then a second copy of id50, then null. The deleted store ends at
     * 101 entries, with the oldest, id1 at time 1, dropped. The duplicate doesn't replace the copy
     * already there, and null changes nothing.
     */
    @Test
    public void deleteArticleCapsTheDeletedStoreAndKeepsTheFirstCopy() {
        api.saveArticle(art("id1", "nbc", 1L, "first"));
        for (int t = 1; t <= 102; t++)
            api.deleteArticle(art("id" + t, "nbc", t, "first"));
        api.deleteArticle(art("id50", "nbc", 50L, "second"));
        api.deleteArticle(null);

        assertTrue(api.getAllArticles().isEmpty());
        ArrayList<Article> deleted = api.getAllDeletedArticles();
        // 102 distinct deletions cut back to 101 means exactly one entry, the oldest, was dropped.
        assertEquals(101, deleted.size());
        assertFalse(names(deleted).contains("id1"));
        // Every entry still has the title "first", so the "second" copy of id50 was ignored.
        for (Article a : deleted)
            assertEquals("first", a.title);
    }

    /**
     * prf2 holds the stored articles. b1 is planted under the key "20", its published time,
     * instead of its id. updateArticles replaces an entry found under either key and never adds
     * c1, which has no entry.
     */
    @Test
    public void updateArticlesRewritesByIdOrPublishedTimeKeyOnly() {
        api.saveArticle(art("a1", "nbc", 10L, "A"));
        // Article.toString gives the string form that fromJson reads back in the assertions below.
        prefs("prf2").edit().putString("20", art("b1", "nbc", 20L, "B").toString()).commit();

        api.updateArticles(new ArrayList<>(Arrays.asList(
                art("a1", "nbc", 10L, "A2"), art("b1", "nbc", 20L, "B2"), art("c1", "nbc", 30L, "C"))));
        SharedPreferences store = prefs("prf2");
        // The keys stay "20" and "a1": the update writes b1 back under its time key and doesn't
        // add an id key for it.
        assertEquals(set("20", "a1"), new TreeSet<>(store.getAll().keySet()));
        assertEquals("A2", Article.fromJson(store.getString("a1", null)).title);
        assertEquals("B2", Article.fromJson(store.getString("20", null)).title);

        // saveArticles rewrites an article kept under its time key under its id.
        api.saveArticles(Collections.<Article>emptyList());
        // After an empty save, "20" has become "b1" and the key count stays at two.
        assertEquals(set("a1", "b1"), new TreeSet<>(store.getAll().keySet()));
    }

    /**
     * clearAllArticles empties both article stores and builds the last-cleared times in prf7 from
     * the latest times in prf6. A latest time in the future is clamped to the moment of clearing.
     */
    @Test
    public void clearAllArticlesTakesLastClearedFromLatestTimesClamped() {
        api.saveArticle(art("a1", "nbc", 1000L, null));
        api.deleteArticle(art("d1", "nbc", 900L, null));
        // Records 1000 as nbc's latest article time in prf6, and that value reappears as nbc's
        // last-cleared time.
        api.setLatestArticleTime(art("a1", "nbc", 1000L, null), true);
        // now and after bracket the call, so a clamped value must fall between them.
        long now = System.currentTimeMillis();
        // fox is set a day ahead so that the clamp takes effect. The key "12345" with time 500 is
        // planted to show it is not carried into prf7.
        prefs("prf6").edit().putLong("fox", now + 86400000L).putLong("12345", 500L).commit();

        api.clearAllArticles();
        long after = System.currentTimeMillis();

        assertTrue(api.getAllArticles().isEmpty());
        assertTrue(api.getAllDeletedArticles().isEmpty());
        SharedPreferences cleared = prefs("prf7");
        assertEquals(1000L, cleared.getLong("nbc", 0L));
        long fox = cleared.getLong("fox", 0L);
        assertTrue(fox >= now && fox <= after);
        assertFalse(cleared.contains("12345"));
    }

    /**
     * Reading the articles drops entries that can't be parsed: text that isn't JSON, an empty
     * string and a non-string long. They are also removed from the file, so only "good" is left.
     */
    @Test
    public void badStoredArticlesAreDropped() {
        String good = art("g1", "nbc", 1L, "G").toString();
        prefs("prf2").edit().putString("good", good).putString("bad", "not json")
                .putString("empty", "").putLong("num", 5L).commit();
        assertEquals(set("g1"), names(api.getAllArticles()));
        assertEquals(set("good"), new TreeSet<>(prefs("prf2").getAll().keySet()));

        // The bad entries are written back so that removeBadArticles alone must remove them.
        prefs("prf2").edit().putString("bad", "not json").putString("empty", "").commit();
        api.removeBadArticles();
        assertEquals(set("good"), new TreeSet<>(prefs("prf2").getAll().keySet()));
    }

    /**
     * With country "us" and language "en", the default read (true) returns two providers while the
     * full read (false) adds a third.
     */
    @Test
    public void fixedProvidersAreFilteredForTheUsersCountryAndLanguage() {
        api.setUserCountry("us");
        api.setUserLanguages(Collections.singletonList("en"));

        assertEquals(set("CNN", "NPR"), names(api.readFixedProviders(true)));
        ArrayList<ProviderData> all = api.readFixedProviders(false);
        assertEquals(set("BBC News", "CNN", "NPR"), names(all));
        // A default read after the full read still returns the defaults, so the full read doesn't
        // change the default filtering.
        assertEquals(set("CNN", "NPR"), names(api.readFixedProviders(true)));

        ProviderData cnn = all.get(0);
        String source = "feed/http://rss.cnn.com/rss/cnn_topstories.rss";
        // A fixed provider's id is the String hashCode of its source, "feed/" plus the feed URL,
        // written in decimal, and its channelId repeats it.
        assertEquals(String.valueOf(source.hashCode()), cnn.id);
        assertEquals(cnn.id, cnn.channelId);
        assertEquals(source, cnn.sourceId);
        assertTrue(cnn.isExternal);
        assertEquals("CNN Top Stories", cnn.selectionName);
        assertEquals("News", cnn.categoryName);
        assertEquals("cnn", cnn.coverImageId);
        assertArrayEquals(new String[]{"us"}, cnn.countries);
        // The second entry's category id is 1, while the first has its category name given as
        // "News".
        assertEquals(1, all.get(1).categoryId);
        // Lookup by id returns the very object from the full read's list, not a copy.
        assertTrue(api.isFixedProvider(cnn.id));
        assertSame(cnn, api.getFixedProvider(cnn.id));
    }

    @Test
    public void fixedProvidersFallBackToEnglishAndAFullReadIsCached() {
        api.setUserCountry("US");
        api.setUserLanguages(Arrays.asList("de", "fr"));
        // Country matches (case-insensitively) and any user language counts for a full read...
        assertEquals(set("CNN", "Le Monde", "NPR"), names(api.readFixedProviders(false)));
        // ...but only the default language (the first, as the system's is not listed) for defaults.
        assertEquals(set("CNN", "NPR"), names(api.readFixedProviders(true)));

        // Nothing supported: only entries listing English, and those listing nothing.
        api.setUserCountry("");
        // The fresh instance has no cached read, so it filters again with the empty country and
        // gets a different set from the cached one below.
        assertEquals(set("BBC News", "CNN", "NPR"), names(new Api(app).readFixedProviders(false)));
        // The first full read stays cached.
        assertEquals(set("CNN", "Le Monde", "NPR"), names(api.readFixedProviders(false)));
    }

    /**
     * The channel database reads 7 entries. Rows for providers already in Providers.providersByKey
     * come back as those same objects, with the domain filled in. Other rows become new external
     * providers.
     */
    @Test
    public void channelsDBMapsFixedRowsToProvidersAndExternalRowsToChannels() {
        List<ProviderData> channels = api.readChannelsDB(false);
        assertEquals(7, channels.size());
        // The test uses assertSame, so the domain read from the database lands on the shared
        // object in the map.
        assertSame(Providers.providersByKey.get("nbc"), channels.get(0));
        assertEquals("nbcnews.com", channels.get(0).domain);
        assertSame(Providers.providersByKey.get("espn"), channels.get(1));

        ProviderData bbc = channels.get(3);
        String source = "feed/http://feeds.bbci.co.uk/news/rss.xml";
        assertEquals("BBC News", bbc.getProviderName());
        assertTrue(bbc.isExternal);
        // External channels get the same id scheme as fixed providers: the String hashCode of the
        // "feed/" source.
        assertEquals(String.valueOf(source.hashCode()), bbc.id);
        assertEquals(bbc.id, bbc.channelId);
        assertEquals(source, bbc.sourceId);
        assertEquals("News", bbc.categoryName);
        assertEquals("bbc.com", bbc.domain);
        // Package names come back as an array in database order, and a non-local channel has no
        // location.
        assertArrayEquals(new String[]{"bbc.mobile.news.ww", "bbc.mobile.news.uk"}, bbc.packageNames);
        assertNull(bbc.location);
        // A row without package names gives null, not an empty array.
        assertNull(channels.get(4).packageNames);

        // Reading with true returns only the local channels. Each one's location also becomes its
        // category name.
        List<ProviderData> local = api.readChannelsDB(true);
        assertEquals(set("KRON 4", "KTLA 5", "WGN-TV"), names(local));
        ProviderData ktla = local.get(0);
        assertEquals("Los Angeles", ktla.location);
        assertEquals("Los Angeles", ktla.categoryName);
        assertEquals(String.valueOf("feed/https://ktla.com/feed/".hashCode()), ktla.id);
    }

    @Test
    public void eachLocationOfTheDBHasItsLocalChannel() {
        // The database lists three locations, each with a name, latitude, longitude and state.
        List<LocationData> locations = api.readLocationsDB();
        assertEquals(3, locations.size());
        LocationData chicago = locations.get(2);
        assertEquals("Chicago", chicago.name);
        assertEquals(41.8781, chicago.latitude, 1e-9);
        assertEquals(-87.6298, chicago.longitude, 1e-9);
        assertEquals("Illinois", chicago.state);

        List<ProviderData> channels = api.readChannelsDB(false);
        // An extra provider at "Chicago" is added to the list, and the lookup below still finds
        // exactly one channel there, so this provider is not counted.
        ProviderData fixed = new ProviderData();
        fixed.location = "Chicago";
        channels.add(fixed);
        List<String> found = new ArrayList<>();
        for (LocationData l : locations) {
            // Matching is by location name, and every location yields exactly one channel.
            List<ProviderData> local = api.getDefaultLocalChannels(channels, l.name);
            assertEquals(1, local.size());
            found.add(local.get(0).getProviderName());
        }
        // The names come out in the same order as the locations from the database.
        assertEquals(Arrays.asList("KTLA 5", "KRON 4", "WGN-TV"), found);
    }
}
