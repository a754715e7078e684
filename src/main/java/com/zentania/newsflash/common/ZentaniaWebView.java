/*
 * Configures a WebView subclass. init, run from every constructor, enables JavaScript, databases,
 * the app cache, zoom and wide viewports, with tweaks chosen by Android version. Its nested
 * WebViewClient keeps http and https links in the view and hands other schemes to apps, while the
 * final client setters reject any client that is not one of the nested types. The resumed flag
 * pairs onResume and onPause so each acts once per transition, and onLowMemory trims history and
 * cache only while paused. Back presses go first to the chrome client, then to page history.
 */
package com.zentania.newsflash.common;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.newsflashapp.usnews.R;

import java.lang.reflect.Field;
import java.net.URISyntaxException;

import name.cpr.VideoEnabledWebChromeClient;
import name.cpr.VideoEnabledWebView;

public class ZentaniaWebView extends VideoEnabledWebView {

    /**
     * Stored by setWebChromeClient and read by onBackPressed, so a chrome client must be set
     * before back presses are forwarded here.
     */
    private WebChromeClient chromeClient;
    private Context appContext;
    /**
     * True between onResume and onPause; guards against doubled lifecycle calls and gates
     * onLowMemory.
     */
    private boolean resumed;

    public ZentaniaWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ZentaniaWebView(Context context) {
        super(context);
        init();
    }

    public ZentaniaWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void init() {
        appContext = getContext().getApplicationContext();

        // Remote debugging of page contents is enabled only for a debuggable app: the mask keeps
        // just FLAG_DEBUGGABLE, so any other set flags still leave the value at 0.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            int flags = appContext.getApplicationInfo().flags;
            flags &= ApplicationInfo.FLAG_DEBUGGABLE;
            if (flags != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        setWebViewClient(new WebViewClient(this));
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);

        // Before KitKat the database path is set explicitly, under the app's files directory.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            String databasePath = appContext.getFilesDir() + "/" + appContext.getPackageName() + "/databases/";
            settings.setDatabasePath(databasePath);
        }

        settings.setSavePassword(false);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);

        // 0 leaves the scale to the view's default; the classic engine is then given 30 percent
        // below.
        setInitialScale(0);

        try {
            // The classic (pre-Chromium) WebView needs an explicit initial scale
            Field declaredField = Utils.getField(WebView.class, "mProvider");
            Object providerClassicObject = declaredField.get(this);
            // Any reflection failure, such as the field being absent, is ignored and the default
            // scale stays.
            if (providerClassicObject.getClass().getName().contains("WebViewClassic")) {
                setInitialScale(30);
            }
        } catch (Exception ignored) {
        }

        settings.setSupportZoom(true);

        // From Honeycomb on, built-in pinch zoom is kept while the on-screen zoom buttons are
        // hidden; older versions get no built-in zoom controls.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        } else {
            settings.setBuiltInZoomControls(false);
        }

        requestFocus();
        enableHTML5AppCache();
    }

    /**
     * Points the HTML5 application cache at a folder under the app's files directory and turns it
     * on along with file access; LOAD_DEFAULT uses cached content under normal HTTP cache rules.
     */
    private void enableHTML5AppCache() {
        WebSettings settings = getSettings();
        String path = appContext.getFilesDir() + "/" + appContext.getPackageName() + "/cache";
        settings.setAppCachePath(path);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    @Override
    public void onResume() {
        // resumeTimers and pauseTimers act on all WebViews in the process, so the flag keeps
        // repeated lifecycle calls from toggling them twice.
        if (!resumed) {
            resumed = true;
            resumeTimers();
            super.onResume();
        }
    }

    @Override
    public void onPause() {
        if (resumed) {
            resumed = false;
            pauseTimers();
            super.onPause();
        }
    }

    public void onDestroy() {

        // Detaches from the parent first so the layout is not left holding a destroyed view.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        destroy();
    }

    @Override
    public final void setWebChromeClient(android.webkit.WebChromeClient client) {
        // Final and type-checked so the chromeClient field always holds the subclass that
        // onBackPressed calls; any other client throws.
        if (!(client instanceof ZentaniaWebView.WebChromeClient)) {
            throw new RuntimeException("use setWebChromeClient(ZentaniaWebView.WebChromeClient)");
        }
        super.setWebChromeClient(client);
        this.chromeClient = (ZentaniaWebView.WebChromeClient) client;
    }

    @Override
    public final void setWebViewClient(android.webkit.WebViewClient client) {
        // init installs the nested client, and the same check blocks swapping in a plain client
        // that would drop the link routing.
        if (!(client instanceof ZentaniaWebView.WebViewClient)) {
            throw new RuntimeException("use setWebViewClient(ZentaniaWebView.WebViewClient)");
        }
        super.setWebViewClient(client);
    }

    /**
     * Returns true when the press was handled: the chrome client may take it first; otherwise the
     * view steps back one history entry when an earlier one exists. False tells the caller to do
     * its own back handling.
     */
    public boolean onBackPressed() {
        boolean res = false;
        if (!chromeClient.onBackPressed()) {
            final WebBackForwardList history = copyBackForwardList();
            final int currentIndex = history.getCurrentIndex();
            if (currentIndex > 0 && history.getItemAtIndex(currentIndex - 1) != null) {
                goBack();
                res = true;
            }
        } else {
            res = true;
        }
        return res;
    }

    @Override
    public void clearHistory() {
        super.clearHistory();
    }

    /**
     * Frees memory only while paused, so a visible page keeps its history and cache.
     */
    public void onLowMemory() {
        if (!resumed) {
            debugLog("Trimming search view memory");
            clearHistory();
            clearCache(true);
            freeMemory();
        }
    }

    static class WebViewClient extends android.webkit.WebViewClient {

        private WebView webView;

        public WebViewClient(ZentaniaWebView webView) {
            super();
            this.webView = webView;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            debugLog("onLoadResource(" + url + ")");
            super.onLoadResource(view, url);
        }

        /**
         * http and https links return false, so the view loads them itself. Other schemes are
         * parsed as intent URIs and made browsable, with component and selector cleared so the
         * link cannot aim at a specific component. If an app handles the intent it starts;
         * otherwise a named package opens its store page. consumed becomes true in both cases, and
         * also when neither applies.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean consumed = false;
            debugLog("shouldOverrideUrlLoading(" + url + ")");
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                try {
                    final Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        intent.setSelector(null);
                    }
                    final String pkg = intent.getPackage();
                    if (Utils.hasActivityForIntent(intent, webView.getContext())) {
                        webView.getContext().startActivity(intent);
                    } else if (pkg != null && pkg.length() > 0) {
                        webView.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
                    }
                    consumed = true;
                } catch (URISyntaxException ignored) {
                } catch (ActivityNotFoundException e) {
                    debugLog("Activity not found");
                }
                // Reached only on a URI parse error or when no activity is found. It then falls
                // back to a plain VIEW intent in a new task; when nothing takes that either, the
                // link is left to the view.
                if (!consumed) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        webView.getContext().startActivity(intent);
                        consumed = true;
                    } catch (ActivityNotFoundException e) {
                        debugLog("Activity not found");
                        consumed = super.shouldOverrideUrlLoading(view, url);
                    }
                }
            }
            return consumed;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            debugLog("onPageStarted() url = " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            debugLog("onPageFinished() url = " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            debugLog("onReceivedError()");
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            debugLog("onReceivedSslError()");
            super.onReceivedSslError(view, handler, error);
        }

        private void debugLog(String message) {
            Utils.d(message, "ZentaniaWebView.WebViewClient");
        }
    }

    /**
     * Typed subclass so setWebChromeClient can insist on it; it adds nothing to the video-aware
     * base.
     */
    static class WebChromeClient extends VideoEnabledWebChromeClient {
        public WebChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingVideoView, ZentaniaWebView webView) {
            super(activityNonVideoView, activityVideoView, loadingVideoView, webView);
        }
    }

    /**
     * For image and link hits, titles the menu with the address from getExtra and adds one item
     * that copies it to the clipboard; other hits get only the base menu.
     */
    @Override
    protected void onCreateContextMenu(ContextMenu menu) {
        super.onCreateContextMenu(menu);

        final WebView.HitTestResult result = getHitTestResult();
        final MenuItem.OnMenuItemClickListener copyAddr = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Utils.copyToClipboard(appContext, result.getExtra());
                return true;
            }
        };

        if (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, 0, 0, appContext.getString(R.string.copy_image_address)).setOnMenuItemClickListener(copyAddr);
        } else if (result.getType() == WebView.HitTestResult.ANCHOR_TYPE || result.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            menu.setHeaderTitle(result.getExtra());
            menu.add(0, 0, 0, appContext.getString(R.string.copy_link_address)).setOnMenuItemClickListener(copyAddr);
        }
    }

    private void debugLog(String message) {
        Utils.d(message, "WebViewController");
    }
}
