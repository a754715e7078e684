package com.zentania.newsflash.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.newsflashapp.usnews.R;
import com.zentania.newsflash.common.datasets.Article;
import com.zentania.sdk.WZentaniaHandler;

import name.cpr.VideoEnabledWebChromeClient;

/**
Reader Activity and Presentation Layer
*/
public class ReaderActivity extends AppCompatActivity {

	//Member Variables
	//Internal Layout Views
	private SwipeRefreshLayout refreshLayout;
	private ProgressBar progressBar;
	private ZentaniaWebView webView;

	private Menu menu;

	private Api api;

	private ApplicationContext appContext;

	//The Article data
	private Article article;

	//Are we loading a webpage?
	private boolean loading;

	private boolean showIntroBubble = false;

	//Activity context
	private Context context;

	//Cover full screen vars
	private int systemUiFlags;
    private ViewGroup decorView;
	//End Cover full screen vars

	//The first url loaded into the WebView
	private String initialUrl;

	//Whether or not the activity is in the resumed state
	private static boolean resumed;

	//Handler for the delayed WebView pause
	private WZentaniaHandler zentaniaHandler;


	//Methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Set context
		context = this;
		appContext = ApplicationContext.get(this);

		//Init the zentania handler
		zentaniaHandler = new WZentaniaHandler();

		//Set view
		setContentView(R.layout.reader_screen);

		/**
		=====================================================	Actionbar
		*/
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		//Full screen support
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
							View.SYSTEM_UI_FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			systemUiFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
		}

		/**
		=====================================================	Progressbar
		*/
		progressBar = (ProgressBar) findViewById(R.id.progressBar);

   		decorView = (ViewGroup) getWindow().getDecorView();


		/**
		=====================================================	WebView
		*/
		//Swipe support
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.gen_primaryColor);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				webView.reload();
			}
		});

		/**
		=====================================================	Actionbar
		*/
		// Get the ActionBar here to configure the ways it behaves.
		ActionBar actionBar = getSupportActionBar();
		//We want the 'back arrow' button
		actionBar.setDisplayHomeAsUpEnabled(true);

		//Api instance
		api = Api.getInstance(appContext);

		initWebView();

		//Handle the built intent
		extractIntentData(getIntent());
	}


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		//Handle the new intent
		extractIntentData(intent);
	}


	@Override
	protected void onResume() {
		super.onResume();

		log("onResume");

		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);

		//Analytics
		Analytics.getInstance(appContext).activityResume(this);

		resumed = true;

		// The flag is only set here; the bubble appears on the next pause, when the user leaves
		// the screen.
		if (api.shouldDisplayIntroBubble()) {
			showIntroBubble = true;
		}

		webView.onResume();
	}


	@Override
	protected void onPause() {
		super.onPause();

		log("onPause");

		//Analytics
		Analytics.getInstance(appContext).activityPause(this);

		// Must be cleared before the delayed pause below is scheduled, since that runnable checks
		// it.
		resumed = false;

		//Show tooltip
		if (showIntroBubble) {
			Common.showZentaniaBubble(this.getString(R.string.bubble_intro),
									 false,
									 api,
									 context,
									 1,
									 true);

			showIntroBubble = false;
			// Clears the stored flag so the bubble is shown once, not on every pause.
			api.setShouldDisplayIntroBubble(false);
		}

		// A finished page is paused at once. A page still loading gets 5000 ms to finish and is
		// then paused only if the activity has not resumed. onPageFinished also pauses it if it
		// completes while hidden.
		if (progressBar.getProgress() == 100) {
			webView.onPause();
		} else {
			zentaniaHandler.clearAndPost(
				new Runnable() {
					@Override
					public void run() {
						if (!isShown()) {
							webView.onPause();
							log("WebView paused (timeout)");
						}
					}
				},
				5000);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		log("onDestroy");

		webView.onDestroy();

		//Remove all pending actions from queue
		zentaniaHandler.removeAllPostsFromQueue();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate(R.menu.reader_screen_menu, menu);
		return true;
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		refreshMenuItems();

		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			closeActivity();
		} else if (id == R.id.settings) {
			//On settings btn
			showIntroBubble = false;
			//Go to Settings
			startActivity(new Intent(context, com.zentania.newsflash.common.Settings.class));

			//Analytics
			Analytics.getInstance(appContext).sendEvent("User",
														"Open Settings",
														"Reader ActionBar");
		} else if (id == R.id.refresh) {
			//Reload
			webView.reload();

			//Analytics
			Analytics.getInstance(appContext).sendEvent("User",
														"Navigate Reload",
														"Reader ActionBar");
		} else if (id == R.id.forward) {
			//Forward
			webView.goForward();

			Analytics.getInstance(appContext).sendEvent("User",
														"Navigate Forward",
														"Reader ActionBar");
		} else if (id == R.id.share) {
			//Handle different cases like headlines
			if (TextUtils.equals(article.url, webView.getUrl())) {
				Utils.shareArticle(article.title, article.url, this);
			} else {
				Utils.shareArticle(getTitle().toString(), webView.getUrl(), this);
			}

			Analytics.getInstance(appContext).sendEvent("User",
														"Share Article",
														"Reader ActionBar");
		} else if (id == R.id.cancel) {
			//Stop
			webView.stopLoading();

			//Analytics
			Analytics.getInstance(appContext).sendEvent("User",
														"Navigate Stop",
														"Reader ActionBar");
		} else if (id == R.id.external) {
			String url = webView.getUrl();
			// getUrl() can be null before a page has loaded; fall back to the url the session
			// started with.
			if (url == null) {
				url = initialUrl;
			}
			api.openUrlInExternalBrowser(appContext, url);

			//Analytics
			Analytics.getInstance(appContext).sendEvent("User",
														"Open in External Browser",
														"Reader ActionBar");
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}


	/**
	Default behavior for leaving activity
	*/
	private void closeActivity() {
		showIntroBubble = false;

		boolean rootTask = isTaskRoot();

		// When this activity is the task root, there is no list to return to, so the parent is
		// started and given the article as a string before finishing.
		if (rootTask) {
			Intent upIntent = NavUtils.getParentActivityIntent(this);
			upIntent.putExtra("article", article.toString());
			startActivity(upIntent);
		}

		finish();
	}


	@Override
	public void onBackPressed() {
		// The activity closes only when the WebView does not handle the back press itself.
		if (!webView.onBackPressed()) {
			showIntroBubble = false;
			closeActivity();
		}
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
		webView.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// TRIM_MEMORY_UI_HIDDEN means the UI is no longer visible, so the WebView releases memory
		// then.
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			webView.onLowMemory();
		}
	}


	/**
	Extract data passed within the Intent
	*/
	private void extractIntentData(Intent intent) {
		//Build an article object from the passed string
		article = Article.fromJson(intent.getStringExtra("article"));
		//Could be null
		initialUrl = intent.getStringExtra("url");

		// A missing or empty url becomes about:blank, so loadUrl always gets a value and the
		// external-browser fallback has one.
		if (initialUrl == null || initialUrl.length() == 0) {
			initialUrl = "about:blank";
		}

		onNewSessionStarted();
	}


	/**
	 * Each new intent starts a fresh session. History is cleared before the load so back does not
	 * return to the previous article's pages.
	 */
	private void onNewSessionStarted() {
		//Clear the web view history
		webView.clearHistory();

		log("history size: " + webView.copyBackForwardList().getSize());

		//Load the url
		webView.loadUrl(initialUrl);

		//Reset the progress bar
		progressBar.setProgress(0);
		showLoading(true);
	}


	private void initWebView() {
		webView = (ZentaniaWebView) findViewById(R.id.webView);

		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		//Set webview background to be transparent
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// Below API 16 a fully transparent colour is used; otherwise alpha 1 out of 255 over
			// black.
			webView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}

		// The client gets the normal content view and the fullscreen video container, and swaps
		// between them when video enters or leaves fullscreen.
		ZentaniaWebView.WebChromeClient wcc =
			new ZentaniaWebView.WebChromeClient(
					findViewById(R.id.innerContent),
					(ViewGroup) findViewById(R.id.fullscreenVideo),
					null,
					webView) {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView progress runs 0 to 100 and is scaled to the bar's max. For example, 40
				// becomes 40 with a max of 100, or 400 with a max of 1000.
				progressBar.setProgress(
					(int) ((newProgress / 100f) * progressBar.getMax()));
				// The swipe spinner is dropped at half progress; the progress bar shows the rest.
				if (progressBar.getProgress() >= 50 && refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
				log("progress " + newProgress);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				log("Website: " +
					cm.sourceId() + "(" +
					cm.lineNumber() + "):" +
					cm.message());
				// Returning true marks the message as handled; it is only written to the log.
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				//Set activity title
				setTitle(title);
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}

				super.onReceivedTitle(view, title);
			}

		};

		//Add focus listener
		webView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				log("mWebView hasFocus = " + hasFocus);

				webView.postInvalidate();
				webView.requestLayout();
			}
		});

		//Set full screen listener for video support
		wcc.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen) {
				if (fullscreen) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

					// setSystemUiVisibility exists from API 11. The flags are ORed in here and
					// masked out on exit, so other visibility bits survive.
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getWindow().getDecorView().setSystemUiVisibility(
							decorView.getSystemUiVisibility() | systemUiFlags);
					}

					//Set orientation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						getWindow().getDecorView().setSystemUiVisibility(
								decorView.getSystemUiVisibility() & ~systemUiFlags);
					}

					//Set orientation
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					// After fullscreen the page may keep a stale height. While innerHeight exceeds
					// clientHeight, the body width is set to 99.8% and restored 50 ms later to
					// force a relayout. It checks every 100 ms, at least 5 and at most 30 times,
					// so roughly 3 seconds.
					webView.loadUrl(
						"javascript: " +
						"(function() {\n" +
						"try {\n" +
						"var origWidth = document.body.style.width;\n" +
						"var minChecks = 5;\n" +
						"var maxChecks = 30;\n" +
						"var currCheck = 0;\n" +
						"setTimeout(function() {\n" +
						"console.log('currCheck = ' + currCheck + ' innerHeight = ' + window.innerHeight + ' clientHeight = ' + document.documentElement.clientHeight);\n" +
						"var recheck = (currCheck < minChecks);\n" +
						"if ((currCheck < maxChecks) && (window.innerHeight > document.documentElement.clientHeight)) {\n" +
						"setTimeout(function() {document.body.style.width = '99.8%'}, 0);\n" +
						"setTimeout(function() {document.body.style.width = origWidth}, 50);\n" +
						"recheck = true;\n" +
						"}\n" +
						"if (recheck) {\n" +
						"setTimeout(arguments.callee, 100);\n" +
						"}\n" +
						"++currCheck;" +
						"}, 0);\n" +
						"} catch(ignore) {}\n" +
						"}());"
					);
				}
			}
		});

		webView.setWebChromeClient(wcc);

		//Necessary to implement the shouldOverrideUrlLoading()
		webView.setWebViewClient(new ZentaniaWebView.WebViewClient(webView) {
			@Override
			public boolean shouldOverrideUrlLoading(WebView wv, String link) {
				/**
				Workaround to replace one part of intent link with another part
				for different services like twitter, facebook, etc.
				*/
				String refererUrl = "http://top-news.zentania.com/article";

				// True means the rewritten link was loaded here; false lets the WebView load the
				// original. Share links already holding the encoded referer url are left
				// unchanged.
				boolean result;
				//Add tweet-thru text to twitter intent links and get canonical referer link
				if (link.startsWith("http") &&
					link.contains("twitter.com") &&
					link.contains("/tweet?") &&
					link.contains("text=") &&
					!link.contains(Uri.encode(refererUrl))) {

					// Appends the share text to the tweet text, swaps the url param for its
					// referer form, and drops via and original_referer.
					String newLink =
					Utils.replaceQueryParam(
						link,
						"text",
						Utils.getQueryParam(link, "text") +
						Uri.encode(
							" " + context.getString(R.string.share_bitly), "utf-8"));

					//Get canonical url
					newLink =
					Utils.replaceQueryParam(
						newLink,
						"url",
						Uri.encode(
							Utils.replaceUrlWithReferer(
								Utils.getQueryParam(newLink, "url"))));

					newLink = Utils.removeQueryParam(newLink, "via");
					newLink = Utils.removeQueryParam(newLink, "original_referer");

					//Analytics
					Analytics.getInstance(appContext).sendEvent("User",
																"Share Article",
																"Implicit Twitter");

					wv.loadUrl(newLink);
					result = true;

				//Replace Google+ share link
				} else if (link.startsWith("http") &&
						   link.contains("plus.google.com/share") &&
						   link.contains("url=") &&
						   !link.contains(Uri.encode(refererUrl))) {

					//Get canonical url
					String newLink =
					Utils.replaceQueryParam(
						link,
						"url",
						Uri.encode(
							Utils.replaceUrlWithReferer(
								Utils.getQueryParam(link, "url"))));

					//Analytics
					Analytics.getInstance(appContext).sendEvent("User",
																"Share Article",
																"Implicit Google+");

					wv.loadUrl(newLink);
					result = true;

				//Replace Facebook share link
				} else if (link.startsWith("http") &&
						   link.contains("facebook.com") &&
						   link.contains("sharer.php?") &&
						   link.contains("u=") &&
						   !link.contains(Uri.encode(refererUrl))) {

					//Get canonical url
					String newLink =
					Utils.replaceQueryParam(
						link,
						"u",
						Uri.encode(
							Utils.replaceUrlWithReferer(
								Utils.getQueryParam(link, "u"))));

					//Analytics
					Analytics.getInstance(appContext).sendEvent("User",
																"Share Article",
																"Implicit Facebook");

					wv.loadUrl(newLink);
					result = true;

				//Replace Facebook share link
				} else if (link.startsWith("http") &&
						   link.contains("facebook.com") &&
						   link.contains("/dialog/share?") &&
						   link.contains("href=") &&
						   !link.contains(Uri.encode(refererUrl))) {

					//Get canonical url
					String newLink =
					Utils.replaceQueryParam(
						link,
						"href",
						Uri.encode(
							Utils.replaceUrlWithReferer(
								Utils.getQueryParam(link, "href"))));

					//Analytics
					Analytics.getInstance(appContext).sendEvent("User",
																"Share Article",
																"Implicit Facebook");

					wv.loadUrl(newLink);
					result = true;

				//Replace Facebook share link
				} else if (link.startsWith("http") &&
						   link.contains("facebook.com") &&
						   link.contains("/dialog/feed?") &&
						   link.contains("link=") &&
						   !link.contains(Uri.encode(refererUrl))) {

					//Get canonical url
					String newLink =
					Utils.replaceQueryParam(
						link,
						"link",
						Uri.encode(
							Utils.replaceUrlWithReferer(
								Utils.getQueryParam(link, "link"))));

					//Analytics
					Analytics.getInstance(appContext).sendEvent("User",
																"Share Article",
																"Implicit Facebook");

					wv.loadUrl(newLink);
					result = true;

				//Should I allow the url to open in wv?
				} else if (link.startsWith("http:") ||
						   link.startsWith("https:")) {

					//Let the WebView load http(s) links itself
					result = false;

				} else {
					//Add the shared-by text to WhatsApp share links
					if (link.startsWith("whatsapp://send?text=")) {
						// The text is decoded, its first url is swapped for the referer form, and
						// the shared-by text is appended after two newlines before re-encoding.
						String chunkText =
							Uri.decode(
								Utils.getQueryParam(link, "text"));

						String urlFromText = Utils.extractUrl(chunkText);
						if (urlFromText != null) {
							chunkText =
								chunkText.replace(
									urlFromText, Utils.replaceUrlWithReferer(urlFromText));
						}

						link = Utils.replaceQueryParam(
							link,
							"text",
							Uri.encode(chunkText + "\n\n" + Utils.getSharedByText(context)));

						//Analytics
						Analytics.getInstance(appContext).sendEvent("User",
																	"Share Article",
																	"Implicit WhatsApp");
					}

					if (link.startsWith("mailto:") && link.contains("body=")) {
						//Read the body param from a "mailto://" form of the link
						String parsableLink = link.replace("mailto:", "mailto://");
						String urlFromText = Utils.getQueryParam(parsableLink, "body");
						String bodyText = Uri.decode(urlFromText);

						urlFromText = Utils.extractUrl(bodyText);
						if (urlFromText != null) {
							bodyText = bodyText.replace(urlFromText,
													   Utils.replaceUrlWithReferer(urlFromText));
						}

						link = Utils.replaceQueryParam(
							link,
							"body",
							Uri.encode(bodyText +
							"\n\n" +
							Utils.getSharedByText(context)));

						//Analytics
						Analytics.getInstance(appContext).sendEvent("User",
																	"Share Article",
																	"Implicit eMail");
					}
					//Let other intent services do their job
					result = super.shouldOverrideUrlLoading(wv, link);
				}

				return result;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);

				showLoading(true);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				showLoading(false);

				// If the activity was paused while loading, the WebView is paused now that the
				// page is done.
				if (!isShown()) {
					webView.onPause();
				}
			}
		});//END setWebViewClient
	}


	private void showLoading(boolean isLoading) {
		//Progressbar
		loading = isLoading;
		progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
		//Menuitems
		refreshMenuItems();
		//Swipe view load
		if (refreshLayout.isRefreshing()) {
			refreshLayout.setRefreshing(isLoading);
		}
	}


	private void refreshMenuItems() {
		// The menu is null until onCreateOptionsMenu runs, and showLoading can be called before
		// that.
		if (menu != null) {
			menu.findItem(R.id.cancel).setVisible(loading);
			menu.findItem(R.id.refresh).setVisible(!loading);
			menu.findItem(R.id.forward).setVisible(webView.canGoForward());
		}
	}


	/**
	Whether or not the activity is in the resumed state
	@return Whether or not the activity is in the resumed state
	*/
	public static boolean isShown() {
		return resumed;
	}


	/**
	Write to Log
	*/
	private void log(String message) {
		Utils.d(message, "ReaderActivity");
	}
}
