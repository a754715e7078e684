/*
 * A caller builds the task, may call setForceFetchAll, then calls run with a stream id. run builds
 * the request URL and the crawl-time threshold on the calling thread and queues the work on a pool
 * shared by every task. There, fetch reads the JSON reply and turns each item into a
 * FeedlyArticle, keeping only items crawled after the threshold. The list is then posted to the
 * main looper for the callback.
 */
package com.zentania.newsflash.common.asynctasks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.jr.ob.JSON;
import com.zentania.newsflash.common.Api;
import com.zentania.newsflash.common.ApplicationContext;
import com.zentania.newsflash.common.ExceptionHandler;
import com.zentania.newsflash.common.datasets.FeedlyArticle;
import com.zentania.newsflash.common.datasets.ProviderData;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches a feed's newest entries from Feedly's stream-contents API off the main thread and hands
 * them, as FeedlyArticles, to the callback on the main thread. A failure hands on an empty list.
 */
public class FeedlyRssTask {

    public interface IOnPostExecute {
        void onPostExecute(List<FeedlyArticle> articles);
    }

    /**
     * Static, so every task shares it; a cached pool reuses idle threads and otherwise starts a
     * new one, so concurrent runs do not queue behind each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final int COUNT = 20;

    private final ProviderData provider;
    private final String continuation;
    private final ApplicationContext context;
    private final boolean newestFirst;
    private final IOnPostExecute onPostExecute;
    /**
     * run reads this flag, so it only takes effect if set before run is called.
     */
    private boolean forceFetchAll = false;

    /**
     * @param continuation Feedly's paging token; null starts at the stream's first page
     * @param newestFirst  rank the stream newest first (else oldest first)
     */
    public FeedlyRssTask(ProviderData provider, String continuation, Context context, boolean newestFirst,
                         IOnPostExecute onPostExecute) {
        this.provider = provider;
        this.continuation = continuation;
        this.context = ApplicationContext.get(context);
        this.newestFirst = newestFirst;
        this.onPostExecute = onPostExecute;
    }

    /**
     * With true, entries the provider already has (crawled before its latest crawled time) are
     * kept too.
     */
    public void setForceFetchAll(boolean forceFetchAll) {
        this.forceFetchAll = forceFetchAll;
    }

    public void run(final String feedId) {
        final Api api = Api.getInstance(context);
        // Long.MIN_VALUE lets the crawledTime > latestCrawled test in fetch pass for every item,
        // even one with no crawled field, which toLong turns into 0.
        final long latestCrawled = forceFetchAll ? Long.MIN_VALUE : api.getLatestProviderCrawledTime(provider.id);
        // Uri.encode escapes reserved characters such as '/', ':' and '&' so the id and the token
        // cannot break the query string. Example: newestFirst false and a null continuation give
        // ...&count=20&ranked=oldest with no continuation parameter.
        final String url = api.getFeedlyBaseUrl() + "/v3/streams/contents?streamId=" + Uri.encode(feedId)
                + "&count=" + COUNT + "&ranked=" + (newestFirst ? "newest" : "oldest")
                + (continuation != null ? "&continuation=" + Uri.encode(continuation) : "");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Filled only if fetch returns, so a throw anywhere in fetch leaves this list
                // empty rather than half filled.
                final List<FeedlyArticle> articles = new ArrayList<>();
                try {
                    articles.addAll(fetch(url, latestCrawled));
                } catch (Exception e) {
                    // Catching Exception also covers the HTTP status error and a
                    // ClassCastException from a JSON reply of an unexpected shape; the callback is
                    // posted either way.
                    ExceptionHandler.logException(e);
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute.onPostExecute(articles);
                    }
                });
            }
        });
    }

    private List<FeedlyArticle> fetch(String url, long latestCrawled) throws Exception {
        List<FeedlyArticle> articles = new ArrayList<>();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fifteen seconds for connecting and for each read, so a stalled server ends in a
        // SocketTimeoutException that run catches.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (connection.getResponseCode() != 200) {
                throw new RuntimeException("Feedly answered " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            // jackson-jr maps JSON objects to Maps, arrays to Lists and numbers to Number
            // subclasses, which is why the casts below and toLong are needed.
            Map<String, Object> root = JSON.std.mapFrom(in);
            List<?> items = (List<?>) root.get("items");
            long now = System.currentTimeMillis();
            // A reply without items gives an empty result instead of a NullPointerException.
            for (Object o : items != null ? items : new ArrayList<>()) {
                Map<?, ?> item = (Map<?, ?>) o;
                FeedlyArticle article = new FeedlyArticle();
                article.id = (String) item.get("id");
                article.providerId = provider.id;
                article.title = (String) item.get("title");
                // originId is only a fallback: the href of the first alternate link replaces it
                // when that list is present and not empty.
                article.url = (String) item.get("originId");
                List<?> alternate = (List<?>) item.get("alternate");
                if (alternate != null && !alternate.isEmpty()) {
                    article.url = (String) ((Map<?, ?>) alternate.get(0)).get("href");
                }
                Map<?, ?> visual = (Map<?, ?>) item.get("visual");
                if (visual != null && visual.get("url") instanceof String && !"none".equals(visual.get("url"))) {
                    article.imageUrl = (String) visual.get("url");
                }
                article.publishedTime = toLong(item.get("published"));
                article.crawledTime = toLong(item.get("crawled"));
                article.receivedTime = now;
                // The test is strict. Example: with latestCrawled 1000, an item crawled at 1001 is
                // kept, while items at 1000 or 999 are dropped.
                if (article.crawledTime > latestCrawled) {
                    articles.add(article);
                }
            }
        } finally {
            connection.disconnect();
        }
        return articles;
    }

    /**
     * Integer and Long values both pass through Number; null or any other type gives 0.
     */
    private static long toLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }
}
