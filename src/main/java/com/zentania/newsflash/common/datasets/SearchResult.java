/*
 * A plain holder for a feed id, its title and an image URL.
 */
package com.zentania.newsflash.common.datasets;

public class SearchResult {
    public String feedId;
    public String title;
    public String imageUrl;
}
