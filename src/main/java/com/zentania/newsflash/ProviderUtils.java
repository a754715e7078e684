package com.zentania.newsflash;

import android.content.Context;
import android.text.TextUtils;

import com.zentania.newsflash.common.RssUtils;
import com.zentania.newsflash.common.datasets.Article;

import org.xml.sax.Attributes;

/**
 * A utility class used for the Providers RSS handling.
 */
public class ProviderUtils {
    public static boolean openInAppLink(Context context, String providerId, String articleUrl) {
        return false;
    }

    public static String getProviderArticleUrl(Context context, String articleUrl, String providerId, boolean shouldEncode) {
        return articleUrl;
    }

    /**
     * For "nytimes" the url is never set here; it comes only from the guid element in
     * extractRssElement.
     */
    public static void extractLink(String providerId, String mainProviderId, Article article, StringBuffer buffer) {
        if (!TextUtils.equals(providerId, "nytimes")) {
            article.url = buffer.toString();

            //Clean the ProviderUtils URLs
            convertLink(providerId, mainProviderId, article);
        }
    }

    private static void convertLink(String providerId, String mainProviderId, Article entry) {
        // Automatic replacement for Huffington Post link
        if (TextUtils.equals(providerId, "huff") && entry.url.contains("/0L0S") && entry.url.contains("0Bhtml")) {
            int beginIndex = entry.url.indexOf("/0L0S") + 1;
            int endIndex = entry.url.indexOf("0Bhtml") + 6;
            // The replacements run in sequence, so each one sees the output of the ones before it;
            // reordering them changes the result.
            entry.url = entry.url.substring(beginIndex, endIndex)
                    .replace("0A", "0")
                    .replace("0B", ".")
                    .replace("0C", "/")
                    .replace("0D", "?")
                    .replace("0E", "-")
                    .replace("0F", "=")
                    .replace("0I", "_")
                    .replace("0L", "http://")
                    .replace("0N", ".com")
                    .replace("0S", "www.");
        }
    }

    public static void extractRssElement(String providerId, String mainProviderId, Article article, String localName,
                                         String qName, StringBuffer buffer) {
        // Element names are matched case-insensitively here, unlike extractRssAttribute.
        if (localName.equalsIgnoreCase("description")) {
            if (TextUtils.equals(providerId, "engadget") || TextUtils.equals(providerId, "tc") || TextUtils.equals(providerId, "xda")) {
                RssUtils.extractImageFromDescription(article, buffer, false);
                // convertImage has a branch only for "xda" among these three, so for "engadget"
                // and "tc" the call leaves imageUrl unchanged.
                convertImage(providerId, article);
            } else if (TextUtils.equals(providerId, "buzz")) {
                // We don't extract the image if an image from the xml was already extracted
                if (TextUtils.isEmpty(article.imageUrl) || !article.imageUrl.endsWith("?isdefault=true")) {
                    // The "?isdefault=true" suffix checked above is appended in
                    // extractRssAttribute.
                    RssUtils.extractImageFromDescription(article, buffer, true);
                }
            } else if (TextUtils.equals(providerId, "huff") || TextUtils.equals(providerId, "hr")) {
                RssUtils.extractImageFromDescription(article, buffer, true);
                //Since the huffington feed returns a very small image, we try to improve it's image quality
                convertImage(providerId, article);
            }
        } else if (localName.equalsIgnoreCase("guid")) {
            // For these providers the guid text is assigned to url, which can overwrite the value
            // set by extractLink.
            if (TextUtils.equals(providerId, "nbc")
                    || TextUtils.equals(providerId, "engadget")
                    || TextUtils.equals(providerId, "nytimes")
                    || TextUtils.equals(providerId, "wpost")
                    ) {
                article.url = buffer.toString();
            }
        }
    }

    /**
     * Each provider branch rewrites imageUrl in place. A branch that does not check imageUrl for
     * null expects it to be set already.
     */
    private static void convertImage(String providerId, Article article) {
        // The four patterns are tried in order and only the first match is applied.
        if (TextUtils.equals(providerId, "huff")) {
            if (article.imageUrl != null && article.imageUrl.contains("0Cimages0Cs0E")) {
                article.imageUrl = article.imageUrl.replace("0Cimages0Cs0E", "0Cimages0Co0E")
                        .replace("0Emini0Bjpg", "0E90A0A0Bjpg");
            } else if (article.imageUrl != null && article.imageUrl.contains("img0Bhuffingtonpost0N0Casset0C") && article.imageUrl.endsWith(".jpg")) {
                // Keeps the last path segment minus its 4-character ".jpg". For example,
                // ".../asset/abc.jpg" yields "abc", followed by ".jpeg?cache=...".
                article.imageUrl = "http://img.huffingtonpost.com//asset/crop_0_34_3000,scaleFit_640_noupscale/"
                        + article.imageUrl.substring(article.imageUrl.lastIndexOf("/") + 1, (article.imageUrl.length() - 4) /*before jpg*/)
                        + ".jpeg?cache=E8WBnW34pH";
            } else if (article.imageUrl != null && article.imageUrl.contains("/images/s-")) {
                article.imageUrl = article.imageUrl.replace("/images/s-", "/images/o-")
                        .replace("-mini.jpg", "-900.jpg");
            } else if (article.imageUrl != null && article.imageUrl.contains("img.huffingtonpost.com/asset/") && article.imageUrl.endsWith(".jpg")) {
                article.imageUrl = "http://img.huffingtonpost.com//asset/crop_0_34_3000,scaleFit_640_noupscale/"
                        + article.imageUrl.substring(article.imageUrl.lastIndexOf("/") + 1, (article.imageUrl.length() - 4) /*before jpg*/)
                        + ".jpeg?cache=E8WBnW34pH";
            }
        } else if (TextUtils.equals(providerId, "yahoo")) {
            if (article.imageUrl.contains("http://")) {
                article.imageUrl = article.imageUrl.substring(article.imageUrl.lastIndexOf("http://"));
            }
        } else if (TextUtils.equals(providerId, "nytimes")) {
            if (!article.imageUrl.contains("web2-moth") && article.imageUrl.contains("-moth")) {
                // Cuts at the last "-moth" and appends "-jumbo.jpg". For example,
                // ".../pic-moth.jpg" becomes ".../pic-jumbo.jpg".
                article.imageUrl = article.imageUrl.substring(0, article.imageUrl.lastIndexOf("-moth")) + "-jumbo.jpg";
            }
        } else if (TextUtils.equals(providerId, "forbes")) {
            article.imageUrl = article.imageUrl.replace("146x146", "640x400");
            // This is checked after the size replacement, and a match leaves the article with no
            // image.
            if (article.imageUrl.endsWith("forbes_200x200.jpg")) {
                article.imageUrl = null;
            }
        } else if (TextUtils.equals(providerId, "time")) {
            if (article.imageUrl != null && article.imageUrl.contains("?quality")) {
                // Needs "?quality", else the URL is kept. For example, "x.jpg?quality=75" becomes
                // "x.jpg?w=800".
                article.imageUrl = article.imageUrl.substring(0, article.imageUrl.indexOf("?quality")) + "?w=800";
            }
        } else if (TextUtils.equals(providerId, "nbc")) {
            if (article.imageUrl != null) {
                // The extension is taken before the replace. "/i/" and "/j/" have the same length,
                // so the index computed on the old string is still valid on the new one. For
                // example, ".../i/p.jpg" becomes ".../j/p.nbcnews-ux-960-440.jpg".
                String ext = article.imageUrl.substring(article.imageUrl.lastIndexOf("."));
                article.imageUrl = article.imageUrl.replace("/i/", "/j/")
                        .substring(0, article.imageUrl.lastIndexOf("."))
                        + ".nbcnews-ux-960-440" + ext;
            }
        } else if (TextUtils.equals(providerId, "xda")) {
            if (article.imageUrl != null) {
                article.imageUrl = article.imageUrl.replace("-150x150", "");
            }
        }
    }

    public static void extractRssAttribute(String providerId, String mainProviderId, Article article, String localName,
                                           String qName, Attributes attributes) {
        // Element names are matched case-sensitively here.
        if (localName.equals("enclosure")) {
            if (TextUtils.equals(providerId, "huff")) {
                RssUtils.extractImageFromUrlAttribute(article, attributes);
                convertImage(providerId, article);
            }
        } else if (localName.equals("content")) {
            if (TextUtils.equals(providerId, "forbes")
                    || TextUtils.equals(providerId, "nytimes")
                    || TextUtils.equals(providerId, "nbc")) {
                RssUtils.extractImageFromUrlAttribute(article, attributes);
                convertImage(providerId, article);
            } else if (TextUtils.equals(providerId, "buzz")) {
                // We don't extract the small images from the xml if an image from the xml was already extracted
                if (TextUtils.isEmpty(article.imageUrl) || !article.imageUrl.endsWith("?isdefault=true")) {
                    // Once this marked image is taken, the guard above blocks every later content
                    // image for the article.
                    if (TextUtils.equals(attributes.getValue("isDefault"), "true")) {
                        RssUtils.extractImageFromUrlAttribute(article, attributes);
                        if (!TextUtils.isEmpty(article.imageUrl)) {
                            article.imageUrl = article.imageUrl + "?isdefault=true"; //We did this in order to remember we've seen the correct image for this feed.
                        }
                    } else if (attributes.getValue("width") != null && Integer.valueOf(attributes.getValue("width")) > 400) {
                        RssUtils.extractImageFromUrlAttribute(article, attributes);
                    }
                }
            } else if (TextUtils.equals(providerId, "yahoo")) {
                RssUtils.extractImageFromUrlAttribute(article, attributes);
                convertImage(providerId, article);
            } else if (TextUtils.equals(providerId, "quartz") && TextUtils.isEmpty(article.imageUrl)) {
                //Quartz only takes this image if no image was extracted yet
                RssUtils.extractImageFromUrlAttribute(article, attributes);
            }
        } else if (localName.equals("thumbnail")) {
            if (TextUtils.equals(providerId, "abc")) {
                // The width is compared as text, so only the exact string "608" matches.
                if (TextUtils.equals(attributes.getValue("width"), "608")) {
                    RssUtils.extractImageFromUrlAttribute(article, attributes);
                }
            } else if (TextUtils.equals(providerId, "mashable")
                    || TextUtils.equals(providerId, "quartz")
                    || TextUtils.equals(providerId, "time")) {
                RssUtils.extractImageFromUrlAttribute(article, attributes);
                convertImage(providerId, article);
            }
        }
    }

    public static void extractTitle(String providerId, String mainProviderId, Article article, StringBuffer buffer) {
        // Once title holds a title other than empty or "Quartz", later title elements are ignored.
        if (TextUtils.equals(providerId, "quartz")) {
            //We don't want default title of Quartz
            if (TextUtils.isEmpty(article.title) || TextUtils.equals(article.title, "Quartz")) {
                article.title = buffer.toString();
            }
        } else {
            article.title = buffer.toString();
        }
    }
}
