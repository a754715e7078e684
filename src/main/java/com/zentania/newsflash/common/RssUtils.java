package com.zentania.newsflash.common;

import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Image extraction from RSS items.
 */
public final class RssUtils {

    private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*?\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']",
            Pattern.CASE_INSENSITIVE);

    private RssUtils() {
    }

    /**
     * Takes the src of the description HTML's first img into the article's image. An image already
     * there is replaced only when replaceExisting is set; without an img the image is unchanged.
     */
    public static void extractImageFromDescription(Article article, StringBuffer description, boolean replaceExisting) {
        if (!replaceExisting && article.imageUrl != null && !article.imageUrl.isEmpty()) {
            return;
        }
        Matcher matcher = IMG_SRC.matcher(description);
        if (matcher.find()) {
            article.imageUrl = matcher.group(1);
        }
    }

    /**
     * Takes the element's url attribute (null when absent) as the article's image.
     */
    public static void extractImageFromUrlAttribute(Article article, Attributes attributes) {
        article.imageUrl = attributes.getValue("url");
    }
}
