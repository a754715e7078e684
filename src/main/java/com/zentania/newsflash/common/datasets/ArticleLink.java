package com.zentania.newsflash.common.datasets;

public class ArticleLink {
    public String url;
    public String providerId;
    public int protocol;
    public String title;

    /**
     * Also reads an Article's JSON (the same field names; the others are ignored).
     */
    public static ArticleLink fromJson(String json) {
        return Json.read(ArticleLink.class, json);
    }

    @Override
    public String toString() {
        return Json.write(this);
    }
}
