/*
 * Runs the feed-fetching task and the feed preview dialog against a local stream server on a free
 * port. The server's address is written into the app's general preferences, where the code under
 * test reads it. Before each test, a three-item RSS file is written to a temporary folder and its
 * file URI, prefixed with "feed/", is used as the stream id. Results arrive on the main looper, so
 * await keeps idling it until a condition holds. tearDown stops the server, and one test stops it
 * early to check the empty result.
 */
package com.zentania.newsflash.common;

import android.content.Context;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.amulyakhare.textdrawable.TextDrawable;
import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.asynctasks.FeedlyRssTask;
import com.zentania.newsflash.common.datasets.*;
import com.zentania.newsflash.common.dialogs.RssFeedPreviewDialog;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import feedly.FeedlyStreamServer;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FeedlyTest {

    /** 1 Jan 2024 10:00:00 UTC */
    static final long T1 = 1704103200000L, DAY = 86400000L;
    /**
     * JUnit deletes the folder and its feed file after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private FeedlyStreamServer feedly;
    private Context app;
    private String feedId;

    /** RSS of E1 (with an image), E2, E3, a day apart from T1; returns its stream id. */
    static String writeFeed(TemporaryFolder tmp) throws Exception {
        String rss = "<rss version=\"2.0\"><channel><title>F</title>";
        for (int i = 1; i <= 3; i++) {
            // Item i is dated i January at 10:00 UTC, so E1 is at T1 and each later item is one
            // DAY after the previous one. Only E1 carries an image enclosure.
            rss += "<item><title>E" + i + "</title><link>http://news.test/" + i + "</link><pubDate>" + i
                    + " Jan 2024 10:00:00 +0000</pubDate>"
                    + (i == 1 ? "<enclosure url=\"http://news.test/1.jpg\" type=\"image/jpeg\"/>" : "") + "</item>";
        }
        File file = tmp.newFile();
        Files.write(file.toPath(), (rss + "</channel></rss>").getBytes("UTF-8"));
        // The file URI with the "feed/" prefix is the stream id that both the task and the dialog
        // are given.
        return "feed/" + file.toURI();
    }

    static FeedlyStreamServer startFeedly(Context app) throws Exception {
        // Port 0 lets the system pick a free port, and getPort reports the one chosen.
        FeedlyStreamServer feedly = FeedlyStreamServer.start(0);
        app.getSharedPreferences("prf1", 0).edit().putString("com.newsflashapp.usnews.gnrlprf74",
                "http://127.0.0.1:" + feedly.getPort()).commit();
        return feedly;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Each pass runs the posted main-looper work and then sleeps 10 ms, for up to 10 s in
        // total.
        for (long end = System.currentTimeMillis() + 10000; !done.call() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // The condition is checked once more, so the test fails with "timed out" instead of going
        // on with a null result.
        assertTrue("timed out", done.call());
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        feedly = startFeedly(app);
        feedId = writeFeed(tmp);
    }

    @After
    public void tearDown() {
        feedly.stop();
    }

    private List<FeedlyArticle> fetch(String feedId, boolean forceAll) throws Exception {
        ProviderData provider = new ProviderData();
        provider.id = "p1";
        AtomicReference<List<FeedlyArticle>> result = new AtomicReference<>();
        // The callback asserts that results are delivered on the main thread, and stores them so
        // await can see they have arrived.
        FeedlyRssTask task = new FeedlyRssTask(provider, null, app, true, articles -> {
            assertTrue(Looper.myLooper() == Looper.getMainLooper());
            result.set(articles);
        });
        // With forceAll false, the task skips entries that aren't newer than the provider's latest
        // crawled time.
        task.setForceFetchAll(forceAll);
        task.run(feedId);
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void taskMapsFeedEntriesNewestFirst() throws Exception {
        List<FeedlyArticle> articles = fetch(feedId, false);
        assertEquals(3, articles.size());
        // Newest first: E3, dated two days after T1, comes first and E1 last.
        assertEquals("E3", articles.get(0).title);
        FeedlyArticle one = articles.get(2);
        assertEquals("p1", one.providerId);
        assertEquals("E1", one.title);
        assertEquals("http://news.test/1", one.url);
        assertEquals("http://news.test/1.jpg", one.imageUrl);
        // E1's published and crawled times both equal T1, its pubDate.
        assertEquals(T1, one.publishedTime);
        assertEquals(T1, one.crawledTime);
        assertTrue(one.id != null && one.receivedTime > 0);
    }

    @Test
    public void taskKeepsOnlyEntriesNewerThanLatestCrawledUnlessForced() throws Exception {
        FeedlyArticle seen = new FeedlyArticle();
        seen.providerId = "p1";
        // The mark is set to E2's time, T1 + DAY, so only E3 is strictly newer. E2, at the same
        // time as the mark, is skipped as well.
        seen.crawledTime = T1 + DAY;
        Api.getInstance(ApplicationContext.get(app)).setLatestProviderCrawledTime(Collections.singletonList(seen), true);
        List<FeedlyArticle> articles = fetch(feedId, false);
        assertEquals(1, articles.size());
        assertEquals("E3", articles.get(0).title);
        // A forced fetch ignores the mark and returns all three entries.
        assertEquals(3, fetch(feedId, true).size());
    }

    @Test
    public void taskHandsOnEmptyListWhenFeedlyIsUnreachable() throws Exception {
        // Once the server is stopped, the callback must still fire, with an empty list, or await
        // would time out.
        feedly.stop();
        assertTrue(fetch(feedId, true).isEmpty());
    }

    private AlertDialog open(RssFeedPreviewDialog[] dialog, String imageUrl) throws Exception {
        SearchResult result = new SearchResult();
        result.feedId = feedId;
        result.title = "Daily Tech News";
        result.imageUrl = imageUrl;
        // The dialog is built on a fully set-up Settings activity and given the search result to
        // preview.
        dialog[0] = new RssFeedPreviewDialog(Robolectric.buildActivity(Settings.class).setup().get(), result);
        dialog[0].showDlg();
        AlertDialog dlg = dialog[0].getDialog();
        // The hidden progress bar marks that loading has finished and the list is filled.
        await(() -> dlg.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return dlg;
    }

    private static boolean lettered(AlertDialog dlg) {
        // A TextDrawable means the image view shows the lettered placeholder instead of a logo.
        return ((ImageView) dlg.findViewById(R.id.image)).getDrawable() instanceof TextDrawable;
    }

    @Test
    public void previewDialogListsFeedArticlesAndApproves() throws Exception {
        RssFeedPreviewDialog[] dialog = new RssFeedPreviewDialog[1];
        AlertDialog dlg = open(dialog, null);
        assertTrue(lettered(dlg));
        assertEquals("Daily Tech News", ((TextView) dlg.findViewById(R.id.name)).getText().toString());
        ArticleListAdapter adapter = (ArticleListAdapter) ((ListView) dlg.findViewById(R.id.listView)).getAdapter();
        assertEquals(3, adapter.getCount());
        for (int i = 0; i < 3; i++) {
            assertTrue(adapter.getItem(i).isPreview);
        }
        // The positive button sets the result to 1 and the negative button to 2. The looper is
        // idled so the click's work runs before the check.
        dlg.getButton(BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, dialog[0].getResult());

        // Once an image URL is given, the lettered placeholder is not used, even though this
        // address doesn't answer.
        dlg = open(dialog, "http://127.0.0.1:9/logo.png");
        assertFalse(lettered(dlg));
        dlg.getButton(BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, dialog[0].getResult());
    }
}
