/*
 * An Article plus the crawl time that FeedlyRssTask uses to filter entries.
 */
package com.zentania.newsflash.common.datasets;

public class FeedlyArticle extends Article {
    public long crawledTime;
}
