/*
 * Drives link opening, the ad provider, the in-app reader activity and its web view under
 * Robolectric. api.openLink starts activities, and next() takes their intents from the shadow
 * application. open() passes the captured reader intent to a newly built ReaderActivity and keeps
 * its controller, activity, web view and shadow in fields for the test. Tests call the web view
 * clients through the shadow and fake navigation by pushing history entries. Package manager
 * shadows register apps and intent filters so that branches depending on resolution can be
 * reached, and reflection reads private AdsProvider fields.
 */
package com.zentania.newsflash.common;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mopub.mobileads.MoPubInterstitial;
import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.newsflash.common.datasets.ArticleLink;
import com.zentania.sdk.Zentania;
import com.zentania.sdk.ZentaniaMiniApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

import static android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static final String URL = "http://a.com/x";
    private static final String PAGE = "http://a.com/y";
    private static final String FB = "https://www.facebook.com/123/posts/456";
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.newsflashapp.usnews";
    /**
     * This text is appended, after a blank line, to anything the reader shares or sends to other
     * apps.
     */
    private static final String SHARED_BY = "Shared via US News Flash: " + STORE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Api api = Api.getInstance(ApplicationContext.get(app));
    private ActivityController<ReaderActivity> controller;
    private ReaderActivity activity;
    private ZentaniaWebView web;
    private ShadowWebView sw;

    private static ArticleLink link(String url, int protocol) {
        ArticleLink link = new ArticleLink();
        link.url = url;
        link.protocol = protocol;
        link.title = "Title";
        return link;
    }

    /**
     * Takes the next started intent off the shadow's queue, or null if none is left, so
     * assertNull(next()) means nothing was started.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void open() {
        // Passing true asks for the internal reader, so the next started intent is the reader's.
        api.openLink(app, link(URL, 0), true);
        start(next());
    }

    private void start(Intent intent) {
        // setup runs the activity through create, start and resume before the views are looked up.
        controller = Robolectric.buildActivity(ReaderActivity.class, intent).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        sw = shadowOf(web);
    }

    private void history(String... urls) {
        for (String url : urls) {
            sw.pushEntryToHistory(url);
        }
    }

    /**
     * Registers a fake app activity with the given intent filter, so implicit intents can resolve
     * to it.
     */
    private void addActivity(String pkg, IntentFilter filter) {
        ComponentName name = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name);
        // startActivity adds the DEFAULT category to implicit intents, so a filter without it
        // would never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /**
     * Reads private AdsProvider fields by name, for example the ads themselves and the time of the
     * last load.
     */
    private static Field field(String name) throws Exception {
        Field field = AdsProvider.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Counts the log lines under a tag whose message contains the text.
     */
    private static long logs(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(e -> e.msg.contains(text)).count();
    }

    @Test
    public void openLinkStartsTheReaderWithUrlAndArticle() {
        api.openLink(app, link(URL, 0), true);
        Intent intent = next();
        assertEquals(ReaderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(URL, intent.getStringExtra("url"));
        // The link arrives in the "article" extra as JSON, and ArticleLink.fromJson reads it back.
        assertEquals("Title", ArticleLink.fromJson(intent.getStringExtra("article")).title);
    }

    @Test
    public void otherLinksGoToTheBrowserOrFacebook() {
        PackageInfo katana = new PackageInfo();
        katana.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(katana);
        String[][] cases = { // url, protocol, forceInternalReader, the started intent's data
            {"market://details?id=x", "0", "true", "market://details?id=x"},
            {URL, "0", "false", URL},
            {FB, "0", "false", FB},
            {FB, "1", "false", "fb://post/123/posts/456"},
        };
        for (String[] c : cases) {
            api.openLink(app, link(c[0], Integer.parseInt(c[1])), Boolean.parseBoolean(c[2]));
            Intent intent = next();
            assertEquals(c[0], c[3], intent.getDataString());
            // Browser intents carry this app's package as EXTRA_APPLICATION_ID. The fb: intent
            // does not.
            assertEquals(c[0], c[3].startsWith("fb:") ? null : app.getPackageName(),
                    intent.getStringExtra(Browser.EXTRA_APPLICATION_ID));
        }

        // Neither fb:// nor a browser resolves: the toast; with a browser, the post opens there
        shadowOf(app).checkActivities(true);
        api.openLink(app, link(FB, 1), false);
        assertEquals(app.getString(R.string.browser_app_not_exist), ShadowToast.getTextOfLatestToast());
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addDataScheme("https");
        addActivity("com.browser", browser);
        api.openLink(app, link(FB, 1), false);
        assertEquals(FB, next().getDataString());
    }

    /**
     * With an interstitial marked loaded, the link waits in Api.pendingLink and nothing starts.
     * Dismissing the ad clears the pending link and opens the reader.
     */
    @Test
    public void loadedInterstitialShowsBeforeTheLink() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdsProvider ads = new AdsProvider(activity);
        ArticleLink link = link(URL, 0);
        MoPubInterstitial interstitial = (MoPubInterstitial) field("interstitialAd").get(ads);
        interstitial.markLoadedForTest();
        api.openLinkWithInterstitial(activity, link, ads, true);
        // The pending link is the same object that was passed in.
        assertSame(link, Api.pendingLink);
        assertNull(next());
        interstitial.dismissForTest();
        assertNull(Api.pendingLink);
        assertEquals(URL, next().getStringExtra("url"));

        // The shown ad counts as no longer loaded, so the link opens at once and an analytics line
        // records the skipped ad.
        api.openLinkWithInterstitial(activity, link, ads, true); // no ad loaded: at once
        assertEquals(URL, next().getStringExtra("url"));
        assertEquals(1, logs("Analytics", "Cancel Interstitial Ad | No Ad Loaded"));
    }

    /**
     * A load request that hasn't been answered blocks a second one, so two back-to-back calls log
     * only one failure. An answered request, or one left unanswered for 10 s, lets the next load
     * go out, which brings the total to 3.
     */
    @Test
    public void adsReloadGuardSplashAndDestroy() throws Exception {
        AdsProvider ads = new AdsProvider(Robolectric.buildActivity(Activity.class).get());
        ads.loadInterstitialAd();
        ads.loadInterstitialAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logs("AdsProvider", "Failed loading Interstitial"));
        // The earlier request was answered, with a failure, so this call sends a new one, which
        // stays unanswered because the looper isn't idled.
        ads.loadInterstitialAd(); // answered: sent
        Field last = field("lastInterstitialLoadTime");
        // Moving the last load time 10 s back makes the pending request look stale.
        last.setLong(ads, last.getLong(ads) - 10000);
        ads.loadInterstitialAd(); // unanswered for 10 s: sent
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, logs("AdsProvider", "Failed loading Interstitial"));

        ((MoPubInterstitial) field("splashAd").get(ads)).markLoadedForTest();
        assertFalse(ads.showInterstitial());
        assertTrue(ads.showSplash());
        MoPubInterstitial interstitial = (MoPubInterstitial) field("interstitialAd").get(ads);
        int[] closed = {0};
        ads.setOnInterstitialAdClose(() -> closed[0]++);
        interstitial.markLoadedForTest();
        // After destroy, even a loaded interstitial is not shown, and dismissing it doesn't call
        // the close callback.
        ads.destroy();
        assertFalse(ads.showInterstitial());
        interstitial.dismissForTest();
        assertEquals(0, closed[0]);
    }

    @Test
    public void readerLoadsTheLinkOrBlank() {
        open();
        assertEquals(URL, sw.getLastLoadedUrl());
        // An intent without a url extra makes the reader load about:blank.
        start(new Intent(app, ReaderActivity.class));
        assertEquals("about:blank", sw.getLastLoadedUrl());
    }

    /**
     * When a page starts loading, the progress bar and cancel item are shown. Pull-to-refresh
     * stops once progress reaches 50, not at 40. When the page finishes, the bar is hidden and
     * refresh and forward are shown.
     */
    @Test
    public void progressSwipeAndMenuFollowThePage() {
        open();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_refresh_layout);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        sw.getWebViewClient().onPageStarted(web, URL, null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(menu.findItem(R.id.cancel).isVisible());
        // There is no forward history yet, so forward stays hidden.
        assertFalse(menu.findItem(R.id.forward).isVisible());

        swipe.setRefreshing(true);
        sw.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(40, bar.getProgress());
        assertTrue(swipe.isRefreshing());
        sw.getWebChromeClient().onProgressChanged(web, 50);
        assertFalse(swipe.isRefreshing());

        history(URL, PAGE);
        // Going back from PAGE to URL leaves a forward entry, which is why forward is visible
        // after the page finishes.
        web.goBack();
        sw.getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        assertTrue(menu.findItem(R.id.forward).isVisible());
    }

    @Test
    public void menuSharesAndOpensBrowserAndSettings() {
        open();
        history(URL);
        shadowOf(activity).clickMenuItem(R.id.share);
        // The share menu starts a chooser, and the actual share intent sits in its EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Title " + URL + "\n\n" + SHARED_BY, share.getStringExtra(Intent.EXTRA_TEXT));
        history(PAGE);
        // After navigating to PAGE and receiving its title, sharing uses the current page and
        // title instead of the article's.
        sw.getWebChromeClient().onReceivedTitle(web, "Page");
        shadowOf(activity).clickMenuItem(R.id.share);
        share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Page " + PAGE + "\n\n" + SHARED_BY, share.getStringExtra(Intent.EXTRA_TEXT));

        // The external item opens the page currently shown, not the original link.
        shadowOf(activity).clickMenuItem(R.id.external);
        assertEquals(PAGE, next().getDataString());
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(Settings.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Back first closes a full-screen custom view without going back in history. Next it goes back
     * one page, and with no history left it finishes the reader and opens Settings with the
     * article.
     */
    @Test
    public void backLeavesVideoThenHistoryThenCloses() {
        open();
        boolean[] hidden = {false};
        // Showing the custom view sets full-screen flags on the window and on the system UI.
        sw.getWebChromeClient().onShowCustomView(new View(activity), () -> hidden[0] = true);
        assertEquals(FLAG_FULLSCREEN, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        assertNotEquals(0, web.getRootView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        history(URL, PAGE);
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, activity.getWindow().getAttributes().flags & FLAG_FULLSCREEN);
        // The custom view was closed, so this press does not go back in history.
        assertEquals(0, sw.getGoBackInvocations());

        activity.onBackPressed();
        assertEquals(1, sw.getGoBackInvocations());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent parent = next();
        assertEquals(Settings.class.getName(), parent.getComponent().getClassName());
        // The parent intent passes the article on, with its URL, as JSON.
        assertEquals(URL, Article.fromJson(parent.getStringExtra("article")).url);

        open(); // up from a reader that is not the task root only closes it
        // Not being the task root makes Up finish the reader without starting a parent.
        shadowOf(activity).setIsTaskRoot(false);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        assertNull(next());
    }

    /**
     * With the intro bubble enabled, the first pause creates a mini app with the intro text. Its
     * id is 0 until then.
     */
    @Test
    public void introBubbleShowsOnTheFirstPauseOnly() {
        api.setShouldDisplayIntroBubble(true);
        open();
        assertEquals(0, api.getLastZentaniaMiniAppId());
        controller.pause();
        ZentaniaMiniApp bubble = Zentania.getInstance(app).getMiniApp(api.getLastZentaniaMiniAppId());
        assertEquals(app.getString(R.string.bubble_intro), bubble.text);
        bubble.text = null;
        // The text was cleared after the first pause, so a later pause leaves it null and doesn't
        // show the bubble again.
        controller.resume().pause();
        assertNull(bubble.text);
    }

    @Test
    public void shareLinksGetTheAppsLink() {
        open();
        String a = Uri.encode(URL);
        // r is the app's article page URL, carrying the original link as its encoded url
        // parameter, and encoded once more.
        String r = "http%3A%2F%2Ftop-news.zentania.com%2Farticle%3Furl%3Dhttp%253A%252F%252Fa.com%252Fx";
        String fb = "https://www.facebook.com/";
        String[][] cases = { // link, what the web view loads instead (null: left to it)
            {"https://twitter.com/intent/tweet?text=Hi&via=me&url=" + a + "&original_referer=o",
                "https://twitter.com/intent/tweet?text=Hi" + Uri.encode(" " + STORE) + "&url=" + r},
            {"https://plus.google.com/share?url=" + a, "https://plus.google.com/share?url=" + r},
            {fb + "sharer.php?u=" + a, fb + "sharer.php?u=" + r},
            {fb + "dialog/share?app_id=1&href=" + a, fb + "dialog/share?app_id=1&href=" + r},
            {fb + "dialog/feed?link=" + a + "&app_id=1", fb + "dialog/feed?link=" + r + "&app_id=1"},
            {"https://plus.google.com/share?url=" + r, null},
            {"https://example.com/tweet?text=Hi", null},
        };
        for (String[] c : cases) {
            // Resetting to about:blank lets the check below tell an override from a link left to
            // the web view.
            web.loadUrl("about:blank");
            // Known share endpoints get their link parameter replaced by r. The tweet link also
            // loses via and original_referer and gets the store link appended to its text. Links
            // that already carry r, and unknown hosts, are not overridden.
            assertEquals(c[0], c[1] != null, sw.getWebViewClient().shouldOverrideUrlLoading(web, c[0]));
            assertEquals(c[0], c[1] != null ? c[1] : "about:blank", sw.getLastLoadedUrl());
        }
        // None of these links starts an activity.
        assertNull(next());
    }

    @Test
    public void otherSchemesGoToApps() {
        open();
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("whatsapp");
        filter.addDataScheme("mailto");
        filter.addDataScheme("zxing");
        addActivity("com.x", filter);
        String referer = "http://top-news.zentania.com/article?url=http%3A%2F%2Fa.com%2Fx";
        String[][] cases = { // link, the started intent's data and package
            {"whatsapp://send?text=" + Uri.encode("Read " + URL),
                "whatsapp://send?text=" + Uri.encode("Read " + referer + "\n\n" + SHARED_BY), null},
            {"mailto:a@b.c?subject=S&body=" + Uri.encode("Q&A " + URL),
                "mailto:a@b.c?subject=S&body=" + Uri.encode("Q&A " + referer + "\n\n" + SHARED_BY), null},
            {"intent://scan/#Intent;scheme=zxing;package=com.x;end", "zxing://scan/", "com.x"},
            {"intent://scan/#Intent;scheme=none;package=com.y;end", "market://details?id=com.y", null},
            {"intent:#Intent;bad", "intent:#Intent;bad", null},
        };
        // Each case must start exactly one activity, whose data and package match the table.
        for (String[] c : cases) {
            sw.getWebViewClient().shouldOverrideUrlLoading(web, c[0]);
            Intent intent = next();
            assertEquals(c[0], c[1], intent.getDataString());
            assertEquals(c[0], c[2], intent.getPackage());
        }
        // With resolution now checked, the malformed intent has no handler. The call must still
        // return normally, or the test fails.
        shadowOf(app).checkActivities(true);
        sw.getWebViewClient().shouldOverrideUrlLoading(web, "intent:#Intent;bad");
    }

    /**
     * The view fixes its own clients, pauses only after it has been resumed, clears its cache on
     * low memory only while paused, and offers to copy a link or image address on long press.
     */
    @Test
    public void webViewTakesItsClientsTrimsWhenPausedAndCopies() {
        ZentaniaWebView view = new ZentaniaWebView(app);
        ShadowWebView shadow = shadowOf(view);
        // Replacing either client throws, because the view keeps the ones it installs itself.
        assertThrows(RuntimeException.class, () -> view.setWebViewClient(new WebViewClient()));
        assertThrows(RuntimeException.class, () -> view.setWebChromeClient(new WebChromeClient()));

        // The shadow records no pause, because the view was never resumed.
        view.onPause(); // never resumed: nothing to pause
        assertFalse(shadow.wasOnPauseCalled());
        view.onResume();
        shadow.pushEntryToHistory(URL);
        // While resumed, low memory leaves the cache alone, and once paused it clears it.
        view.onLowMemory();
        assertFalse(shadow.wasClearCacheCalled());
        view.onPause();
        view.onLowMemory();
        assertTrue(shadow.wasClearCacheCalled());

        // Long press copies a link or image address
        int[] types = {WebView.HitTestResult.SRC_ANCHOR_TYPE, WebView.HitTestResult.IMAGE_TYPE};
        String[] items = {"Copy link address", "Copy image address"};
        for (int i = 0; i < 2; i++) {
            // The hit test extra is set to the same text as the expected menu title, so the
            // clipboard check can compare against that string.
            shadow.setHitTestResult(ShadowWebView.createHitTestResult(types[i], items[i]));
            ContextMenuBuilder menu = new ContextMenuBuilder(app);
            view.createContextMenu(menu);
            assertEquals(items[i], menu.getItem(0).getTitle().toString());
            menu.performIdentifierAction(0, 0);
            ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
            // Running the single menu item puts the hit test extra on the clipboard as plain text.
            assertEquals(items[i], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }
}
