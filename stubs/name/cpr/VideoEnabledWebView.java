/*
 * Stand-in for name.cpr.VideoEnabledWebView (the video-enabled WebView library, not served by
 * Maven Central). A plain WebView with the three constructors its subclasses call; the fullscreen
 * swap lives in VideoEnabledWebChromeClient.
 */
package name.cpr;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
