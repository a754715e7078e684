package com.zentania.newsflash.common.datasets;

public class Article {
    public String id;
    public String providerId;
    public String title;
    public String url;
    public String imageUrl;
    public long publishedTime;
    public long receivedTime;
    public boolean isPreview;

    /**
     * Also reads an ArticleLink's JSON (the same field names; the others are ignored).
     */
    public static Article fromJson(String json) {
        return Json.read(Article.class, json);
    }

    @Override
    public String toString() {
        return Json.write(this);
    }
}
