/*
 * Static helpers: looking up resources by name, comparing versions, checking packages and overlay
 * permission, querying browser bookmarks, sharing and copying text, editing query strings with
 * regular expressions, finding fields by reflection, searching view trees, converting dp and
 * making initials. The class holds no state beyond two constants.
 */
package com.zentania.newsflash.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Browser;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.newsflashapp.usnews.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /**
     * The app's link that wraps a shared article URL.
     */
    private static final String REFERER_URL = "http://top-news.zentania.com/article";

    private static final Pattern URL_PATTERN = Pattern.compile("https?://[^\\s\"'<>]+");

    public static void d(String message, String tag) {
        Log.d(tag, message);
    }

    public static int getIntegerResource(String name, int defaultValue, Context context) {
        // getIdentifier returns 0 when this package has no resource with that name, and the
        // default is then returned.
        int id = context.getResources().getIdentifier(name, "integer", context.getPackageName());
        return id != 0 ? context.getResources().getInteger(id) : defaultValue;
    }

    public static CharSequence getHtmlStringResource(String name, CharSequence defaultValue, Context context) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // HTML markup in the string resource is turned into styled text.
        return id != 0 ? Html.fromHtml(context.getString(id)) : defaultValue;
    }

    public static boolean isAppInstalledLastHour(Context context) {
        try {
            long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // True only within 3,600,000 ms of first install. A failed package lookup gives false.
            return System.currentTimeMillis() - installed < 3600L * 1000;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares dotted version numbers: 1 when the first is newer, -1 when older, 0 when equal.
     * Missing parts count as 0, so "2.1" equals "2.1.0".
     */
    public static int compareVersions(String version1, String version2) {
        // Parts are compared as numbers, so "2.10" is newer than "2.9", which a string compare
        // would get wrong. A part that is not a number makes Integer.parseInt throw
        // NumberFormatException.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int p1 = i < parts1.length ? Integer.parseInt(parts1[i].trim()) : 0;
            int p2 = i < parts2.length ? Integer.parseInt(parts2[i].trim()) : 0;
            if (p1 != p2) {
                return p1 > p2 ? 1 : -1;
            }
        }
        return 0;
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean canDrawOverlays(Context context) {
        // Below API 23 the overlay permission is granted at install, so the check is skipped.
        return Build.VERSION.SDK_INT < 23 || android.provider.Settings.canDrawOverlays(context);
    }

    /**
     * Bookmarked URLs of the browser's bookmarks provider; empty when the device has none.
     */
    public static List<String> getBookmarks(Context context) {
        // Integer.MAX_VALUE as the count means no limit.
        return queryBrowserUrls(context, "bookmark = ?", "1", null, Integer.MAX_VALUE);
    }

    public static List<String> getMostVisitedUrls(Context context, int count) {
        return queryBrowserUrls(context, "visits > ?", "0", "visits DESC", count);
    }

    /**
     * Queries the browser bookmarks provider for the url column. Any exception, such as a missing
     * provider or a refused permission, is logged, and the URLs read so far are returned, possibly
     * none. The finally block closes the cursor on every path.
     */
    private static List<String> queryBrowserUrls(Context context, String selection, String value, String sortOrder,
                                                 int count) {
        List<String> urls = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(Browser.BOOKMARKS_URI,
                    new String[]{"url"}, selection, new String[]{value}, sortOrder);
            // The size is checked before moveToNext, so the cursor never moves past the requested
            // count; rows with a null url are skipped.
            while (cursor != null && urls.size() < count && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    urls.add(cursor.getString(0));
                }
            }
        } catch (Exception e) {
            d("No browser bookmarks: " + e, "Utils");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return urls;
    }

    public static void shareArticle(String title, String url, Context context) {
        // The shared text is the title, a space, the URL, a blank line and the "shared by" text.
        shareText(title + " " + url + "\n\n" + getSharedByText(context), title, context);
    }

    public static void shareText(String text, String subject, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, subject);
        // NEW_TASK lets a non-activity context, such as a service or the application, start the
        // chooser.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /**
     * The raw (still encoded) value of a query parameter, or null when absent.
     */
    public static String getQueryParam(String url, String name) {
        // Pattern.quote makes names with regex characters match literally. The value ends at & or
        // #, so for "a?x=1&y=2#f" the name y gives "2".
        Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&#]*)").matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Replaces the raw value of a query parameter, or appends the parameter when absent.
     */
    public static String replaceQueryParam(String url, String name, String value) {
        Matcher m = Pattern.compile("([?&]" + Pattern.quote(name) + "=)[^&#]*").matcher(url);
        if (m.find()) {
            // Only the first occurrence is replaced: "a?x=1&y=2" with x set to 5 gives
            // "a?x=5&y=2". The value is inserted as given, without encoding.
            return url.substring(0, m.start()) + m.group(1) + value + url.substring(m.end());
        }
        // When the parameter is absent it is appended: "a" becomes "a?x=5" and "a?y=2" becomes
        // "a?y=2&x=5".
        return url + (url.contains("?") ? "&" : "?") + name + "=" + value;
    }

    public static String removeQueryParam(String url, String name) {
        // The first pass removes "name=value&" and keeps the separator before it, so "a?x=1&y=2"
        // becomes "a?y=2". The second pass removes an occurrence at the end together with its
        // separator, so "a?y=2&x=1" becomes "a?y=2".
        String result = url.replaceAll("([?&])" + Pattern.quote(name) + "=[^&#]*&", "$1");
        return result.replaceAll("[?&]" + Pattern.quote(name) + "=[^&#]*", "");
    }

    /**
     * Wraps an article URL (plain or encoded) in the app's article link.
     */
    public static String replaceUrlWithReferer(String url) {
        // Decoding first means an already encoded URL is not encoded twice. Uri.encode also
        // escapes ':' and '/', so the whole URL becomes one parameter value.
        return REFERER_URL + "?url=" + Uri.encode(Uri.decode(url));
    }

    public static String extractUrl(String text) {
        Matcher m = URL_PATTERN.matcher(text);
        return m.find() ? m.group() : null;
    }

    public static String getSharedByText(Context context) {
        return context.getString(R.string.shared_by, context.getString(R.string.share_bitly));
    }

    public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
        // Walks up the superclasses so private fields declared in a parent are found too.
        // NoSuchFieldException is thrown only after Object has been searched.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static boolean hasActivityForIntent(Intent intent, Context context) {
        // An empty result means no activity can handle the intent, so starting it would fail.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text serves as both the clip's label and its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /**
     * Depth-first and pre-order. The root itself is not tested, and subclasses of clazz match as
     * well.
     */
    public static List<View> getAllViewsByClassInheritance(Class<?> clazz, ViewGroup root) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (clazz.isInstance(child)) {
                views.add(child);
            }
            if (child instanceof ViewGroup) {
                views.addAll(getAllViewsByClassInheritance(clazz, (ViewGroup) child));
            }
        }
        return views;
    }

    public static float convertDpToPx(float dp, Context context) {
        // Scales by the display density, so 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The first letters of the first words, at most max of them: "New York Times" gives "NYT".
     */
    public static String getInitials(String text, int max) {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(text)) {
            for (String word : text.trim().split("\\s+")) {
                // Words that start with punctuation are skipped and do not count toward max, and
                // letters keep their case. With max 2, "New (big) York Times" gives "NY".
                if (initials.length() < max && !word.isEmpty() && Character.isLetterOrDigit(word.charAt(0))) {
                    initials.append(word.charAt(0));
                }
            }
        }
        return initials.toString();
    }
}
