/*
 * Tests how ProviderUtils fills an Article from feed elements and attributes, with rules that
 * differ by provider: links, GUIDs, images from media attributes and from description HTML, and
 * titles. The helpers make a fresh Article with a given starting image URL and feed it one element
 * or attribute, through the same calls a parser would make. They then return the image URL the
 * Article ends with. Each case pairs a provider with an input and the exact value expected. Some
 * cases use providers that have no rule, which must leave the field as it was.
 */
package com.zentania.newsflash;

import com.zentania.newsflash.common.datasets.Article;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.helpers.AttributesImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ProviderUtilsTest {

    private static Article article(String imageUrl) {
        Article article = new Article();
        article.imageUrl = imageUrl;
        return article;
    }

    /**
     * namesAndValues holds name, value pairs in turn; an odd count throws
     * ArrayIndexOutOfBoundsException at i + 1.
     */
    private static void attribute(String provider, Article article, String element, String... namesAndValues) {
        AttributesImpl attributes = new AttributesImpl();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            attributes.addAttribute("", namesAndValues[i], namesAndValues[i], "CDATA", namesAndValues[i + 1]);
        }
        // The provider is passed for both provider arguments, and the qualified name gets the
        // "media:" prefix a parser would report.
        ProviderUtils.extractRssAttribute(provider, provider, article, element, "media:" + element, attributes);
    }

    private static String image(String provider, String element, String before, String url, String... more) {
        Article article = article(before);
        // The url attribute always goes first, followed by any extra pairs, so a call with no
        // extras gives exactly one attribute.
        String[] attributes = new String[more.length + 2];
        attributes[0] = "url";
        attributes[1] = url;
        System.arraycopy(more, 0, attributes, 2, more.length);
        attribute(provider, article, element, attributes);
        return article.imageUrl;
    }

    private static String description(String provider, String before, String html) {
        Article article = article(before);
        // Sends the whole HTML as one description element body, as the parser would after
        // collecting its text.
        ProviderUtils.extractRssElement(provider, provider, article, "description", "description", new StringBuffer(html));
        return article.imageUrl;
    }

    @Test
    public void extractLinkDecodesHuffLinksAndLeavesNytimesToGuid() {
        Article article = new Article();
        // A huff link in this encoded feed form is expected to come out as the plain story URL
        // below.
        ProviderUtils.extractLink("huff", "huff", article, new StringBuffer("http://feeds.huffingtonpost.com/c/35496/f/1/s/4a/l/"
                + "0L0Shuffingtonpost0N0C20A150C0A10C0A50Cstory0In0I66260A0A0Bhtml/story01.htm"));
        assertEquals("http://www.huffingtonpost.com/2015/01/05/story_n_662600.html", article.url);
        // A link that is not in that form is stored unchanged.
        ProviderUtils.extractLink("huff", "huff", article, new StringBuffer("http://h/0L0S/a.html"));
        assertEquals("http://h/0L0S/a.html", article.url);

        // For nytimes the link element sets nothing, so url keeps its previous value; the GUID
        // supplies nytimes links.
        ProviderUtils.extractLink("nytimes", "nytimes", article, new StringBuffer("http://nyti.ms/x"));
        assertEquals("http://h/0L0S/a.html", article.url);
    }

    @Test
    public void guidGivesTheLinkOnlyForNbcEngadgetNytimesAndWpost() {
        for (String provider : new String[]{"nbc", "engadget", "nytimes", "wpost", "fox"}) {
            Article article = new Article();
            article.url = "http://link";
            ProviderUtils.extractRssElement(provider, provider, article, "GUID", "guid", new StringBuffer("http://guid"));
            assertEquals(provider, provider.equals("fox") ? "http://link" : "http://guid", article.url);
        }
    }

    @Test
    public void descriptionImages() {
        // The first img has alt before src and a -150x150 size suffix; the second is a plain image
        // that no case expects.
        String html = "<p>x</p><img alt=\"a\" src=\"http://x/a-150x150.jpg\"><img src=\"http://x/b.jpg\">";
        // engadget, tc and xda keep an image already found; xda drops the thumbnail size
        assertEquals("http://x/old.jpg", description("engadget", "http://x/old.jpg", html));
        assertEquals("http://x/a-150x150.jpg", description("tc", null, html));
        assertEquals("http://x/a.jpg", description("xda", null, html));
        // buzz, hr and huff replace it; huff's small image is enlarged
        assertEquals("http://x/a-150x150.jpg", description("buzz", "http://x/old.jpg", html));
        assertEquals("http://x/a-150x150.jpg", description("hr", "http://x/old.jpg", html));
        assertEquals("http://i.huffpost.com/images/o-PIC-900.jpg",
                description("huff", "http://x/old.jpg", "<IMG class='c' SRC='http://i.huffpost.com/images/s-PIC-mini.jpg'/>"));
        // no img, or a provider without the rule: unchanged
        assertEquals("http://x/old.jpg", description("hr", "http://x/old.jpg", "<p>no image</p>"));
        assertNull(description("fox", null, html));
    }

    @Test
    public void buzzTakesItsDefaultImageThenOnlyWiderThan400() {
        // Content images below 401 pixels wide are skipped: width 400 leaves imageUrl null, while
        // 401 is taken.
        Article article = new Article();
        attribute("buzz", article, "content", "url", "http://b/400.jpg", "width", "400");
        assertNull(article.imageUrl);
        attribute("buzz", article, "content", "url", "http://b/401.jpg", "width", "401");
        assertEquals("http://b/401.jpg", article.imageUrl);
        attribute("buzz", article, "content", "url", "http://b/default.jpg", "isDefault", "true");
        // The image marked isDefault is stored with "?isdefault=true" appended. That marker is
        // what makes later images be ignored.
        assertEquals("http://b/default.jpg?isdefault=true", article.imageUrl);
        // the marked default blocks later content and description images
        attribute("buzz", article, "content", "url", "http://b/900.jpg", "width", "900");
        ProviderUtils.extractRssElement("buzz", "buzz", article, "description", "description",
                new StringBuffer("<img src=\"http://b/d.jpg\">"));
        assertEquals("http://b/default.jpg?isdefault=true", article.imageUrl);
    }

    @Test
    public void thumbnailAndContentRules() {
        // abc compares the width as text
        assertEquals("http://a/1.jpg", image("abc", "thumbnail", null, "http://a/1.jpg", "width", "608"));
        assertNull(image("abc", "thumbnail", null, "http://a/1.jpg", "width", "0608"));
        // quartz takes content only when it has no image yet, a thumbnail always
        assertEquals("http://q/old.jpg", image("quartz", "content", "http://q/old.jpg", "http://q/new.jpg"));
        // An empty string counts as having no image, just as null does.
        assertEquals("http://q/new.jpg", image("quartz", "content", "", "http://q/new.jpg"));
        assertEquals("http://q/new.jpg", image("quartz", "thumbnail", "http://q/old.jpg", "http://q/new.jpg"));
        // element names are case-sensitive; other providers have no rule
        assertNull(image("quartz", "Content", null, "http://q/new.jpg"));
        assertNull(image("fox", "content", null, "http://f/new.jpg"));
        assertNull(image("nbc", "enclosure", null, "http://n/new.jpg"));
    }

    @Test
    public void imageRewrites() {
        // The expected asset URL for huff images, whether they come in the encoded form or in the
        // plain form.
        String huffAsset = "http://img.huffingtonpost.com//asset/crop_0_34_3000,scaleFit_640_noupscale/pic.jpeg?cache=E8WBnW34pH";
        // A huff small image in the encoded path is expected with its size part swapped for the
        // large one.
        assertEquals("http://h/0Cimages0Co0Epic0E90A0A0Bjpg", image("huff", "enclosure", null, "http://h/0Cimages0Cs0Epic0Emini0Bjpg"));
        assertEquals(huffAsset, image("huff", "enclosure", null, "http://h/img0Bhuffingtonpost0N0Casset0C/pic.jpg"));
        assertEquals(huffAsset, image("huff", "enclosure", null, "http://img.huffingtonpost.com/asset/pic.jpg"));
        assertEquals("http://h/other.png", image("huff", "enclosure", null, "http://h/other.png"));
        // For yahoo, a proxied address is cut back to the l.yimg.com URL it wraps; a URL without
        // the proxy stays as it is.
        assertEquals("http://l.yimg.com/pic.jpg", image("yahoo", "content", null, "http://proxy/http://l.yimg.com/pic.jpg"));
        assertEquals("https://y/p.jpg", image("yahoo", "content", null, "https://y/p.jpg"));
        // For nytimes the -moth size becomes -jumbo, except for -web2-moth, which is kept.
        assertEquals("http://n/pic-jumbo.jpg", image("nytimes", "content", null, "http://n/pic-moth.jpg"));
        assertEquals("http://n/pic-web2-moth.jpg", image("nytimes", "content", null, "http://n/pic-web2-moth.jpg"));
        assertEquals("http://n/p.jpg", image("nytimes", "content", null, "http://n/p.jpg"));
        // forbes images have their 146x146 size swapped for 640x400, and a forbes_200x200 image is
        // dropped entirely.
        assertEquals("http://f/640x400/pic.jpg", image("forbes", "content", null, "http://f/146x146/pic.jpg"));
        assertNull(image("forbes", "content", null, "http://f/forbes_200x200.jpg"));
        // time loses its query and gets w=800, so quality=75 and w=100 both go; a URL with no
        // query is kept.
        assertEquals("http://t/pic.jpg?w=800", image("time", "thumbnail", null, "http://t/pic.jpg?quality=75&w=100"));
        assertEquals("http://t/p.jpg", image("time", "thumbnail", null, "http://t/p.jpg"));
        assertEquals("http://n/j/pic.nbcnews-ux-960-440.jpg", image("nbc", "content", null, "http://n/i/pic.jpg"));
    }

    @Test
    public void quartzKeepsARealTitle() {
        Article article = new Article();
        // quartz skips the title "Quartz", keeps the first other title, and ignores any later one.
        ProviderUtils.extractTitle("quartz", "quartz", article, new StringBuffer("Quartz"));
        ProviderUtils.extractTitle("quartz", "quartz", article, new StringBuffer("Real"));
        ProviderUtils.extractTitle("quartz", "quartz", article, new StringBuffer("Later"));
        assertEquals("Real", article.title);
        // Other providers overwrite the title on each call.
        ProviderUtils.extractTitle("fox", "fox", article, new StringBuffer("Later"));
        assertEquals("Later", article.title);
    }
}
