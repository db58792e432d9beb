/*
 * Hosts one full-screen WebView that loads the configured start URL behind an animated splash, and
 * shows the page only after a load has finished and a minimum splash time has passed. onCreate
 * starts the splash and reads the banner script from assets, then tryAttachWebView creates the
 * WebView, retrying with capped, doubling delays while creation fails. The inner client drives the
 * rest: a page start hides the view, a page finish runs the script and calls revealPage, and
 * main-frame errors schedule reloads until the page is revealed; after that, errors hand the URL
 * to a Custom Tab or plain browser. The flags pageReady, pageRevealed, awaitingRetry and
 * browserFallbackStarted gate these paths, and both retry runnables are posted on loadingContainer
 * so onDestroy can cancel them.
 */
package com.velletor.webview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
  private static final String TAG = "VelleTorWebView";
  private static final String TARGET_HOST = "web.portal.example";
  /**
   * Counted from splashStartedAt; tryReveal postpones the fade-in until this much time has passed.
   */
  private static final long MIN_SPLASH_MS = 2_400L;
  /**
   * Bounds for retryDelayMs: the delay starts at 400 ms, doubles per attempt and is capped at
   * 2,500 ms.
   */
  private static final long WEBVIEW_RETRY_MIN_MS = 400L;
  private static final long WEBVIEW_RETRY_MAX_MS = 2_500L;
  /**
   * Intent action used to ask the package manager whether a browser package provides a Custom Tabs
   * service.
   */
  private static final String CUSTOM_TABS_SERVICE = "android.support.customtabs.action.CustomTabsService";
  /**
   * Checked in order by findCustomTabsProvider, and the first package that resolves the service is
   * used.
   */
  private static final String[] PREFERRED_BROWSERS = {
    "org.chromium.chrome",
    "com.android.chrome"
  };

  private FrameLayout webViewHost;
  private View loadingContainer;
  private ImageView splashBg;
  private View splashLoader;
  private WebView webView;
  /**
   * Asset script with the host placeholder filled in; null when the asset could not be read, which
   * turns off every injection path.
   */
  private String hideDownloadBannerScript;

  private long splashStartedAt;
  /**
   * Set once a finished page has had the script run (or skipped); never cleared.
   */
  private boolean pageReady;
  /**
   * Becomes true when the reveal animation starts and is never reset; it stops start-URL retries
   * and routes later main-frame errors to the browser fallback.
   */
  private boolean pageRevealed;
  /**
   * Set when a reload is scheduled so that the finish of the failed page is ignored; the next
   * onPageStarted clears it.
   */
  private boolean awaitingRetry;
  /**
   * Set before leaving for an external browser, which blocks further attach and reload work; reset
   * only when no browser can be launched.
   */
  private boolean browserFallbackStarted;
  private boolean startUrlLoaded;
  /**
   * Retry counters feed retryDelayMs and are never reset, so later failures keep the longer
   * delays.
   */
  private int startUrlRetries;
  private int webViewReadyAttempts;
  private final List<Animator> splashAnimators = new ArrayList<>();
  /**
   * Kept as fields so that the same instances can be passed to removeCallbacks before reposting
   * and in onDestroy.
   */
  private final Runnable attachWebViewRunnable = this::tryAttachWebView;
  private final Runnable reloadStartUrlRunnable = this::reloadStartUrl;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    webViewHost = findViewById(R.id.webview_host);
    loadingContainer = findViewById(R.id.loading_container);
    splashBg = findViewById(R.id.splash_bg);
    splashLoader = findViewById(R.id.splash_loader);

    // Order matters: startSplashMotion records the splash start time before any reveal can happen,
    // and the script must be loaded before tryAttachWebView, because configureWebView installs it.
    applySystemBarInsets();
    startSplashMotion();
    hideDownloadBannerScript = loadHideDownloadBannerScript();
    tryAttachWebView();
  }

  private void applySystemBarInsets() {
    // Content is drawn behind the system bars; the listener pads the root by the bar insets and
    // consumes them so that children do not apply them again.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    final View root = findViewById(R.id.root_container);
    ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
      final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });
    ViewCompat.requestApplyInsets(root);
  }

  /**
   * Creates the WebView once a WebView provider is available and loads the start URL;
   * if creation fails, retries later with a growing delay.
   */
  private void tryAttachWebView() {
    // A retry still queued after finishing or after the browser fallback does nothing.
    if (!isUiAlive() || browserFallbackStarted) {
      return;
    }

    // With a WebView already in place, this only makes sure the start URL was requested once.
    if (webView != null) {
      if (!startUrlLoaded) {
        webView.loadUrl(BuildConfig.START_URL);
        startUrlLoaded = true;
      }
      return;
    }

    WebView attempt = null;
    try {
      // On API 26+, a missing provider package is turned into an exception so it goes through the
      // same retry path as a failed construction.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WebView.getCurrentWebViewPackage() == null) {
        throw new IllegalStateException("No active WebView provider");
      }
      attempt = new WebView(this);
      attempt.setLayoutParams(new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
      // Starts transparent; tryReveal fades it in once the page is ready.
      attempt.setAlpha(0f);
      attempt.setBackgroundColor(getColor(R.color.background_dark));
      // Index 0 places it beneath any other children of the host.
      webViewHost.addView(attempt, 0);
      // Assigned before configureWebView because that method and installDocumentStartFilter read
      // the field.
      webView = attempt;
      configureWebView();
      logWebViewProvider();
      webView.loadUrl(BuildConfig.START_URL);
      startUrlLoaded = true;
      Log.i(TAG, "WebView ready after " + webViewReadyAttempts + " wait(s)");
    } catch (RuntimeException exception) {
      // Any RuntimeException during creation or setup removes the half-built view and reschedules.
      // Example delays: attempt 1 gives 400 ms, 2 gives 800, 3 gives 1,600, and 4 or more give
      // 2,500 (3,200 capped).
      webViewReadyAttempts++;
      destroyCreatedWebView(attempt);

      final long delay = retryDelayMs(webViewReadyAttempts);
      Log.w(TAG, "WebView not ready; waiting " + delay + "ms (attempt " + webViewReadyAttempts + ")", exception);
      // Removing first keeps at most one pending attach.
      loadingContainer.removeCallbacks(attachWebViewRunnable);
      loadingContainer.postDelayed(attachWebViewRunnable, delay);
    }
  }

  /**
   * webView is cleared even when no view was built, so the next attempt starts fresh.
   */
  private void destroyCreatedWebView(WebView attempt) {
    if (attempt == null) {
      webView = null;
      return;
    }
    webViewHost.removeView(attempt);
    attempt.stopLoading();
    attempt.setWebChromeClient(null);
    attempt.setWebViewClient(null);
    attempt.destroy();
    webView = null;
  }

  private static long retryDelayMs(int attempt) {
    // Clamps attempt-1 into 0..3, so the largest shifted value is 3,200 before the cap; attempt 0
    // maps to shift 0 and gives 400 ms.
    final int shift = Math.min(Math.max(attempt - 1, 0), 3);
    return Math.min(WEBVIEW_RETRY_MIN_MS << shift, WEBVIEW_RETRY_MAX_MS);
  }

  private boolean isUiAlive() {
    return !isFinishing() && !isDestroyed();
  }

  /**
   * Reloads only happen before the reveal; without a WebView, the attach path is used instead.
   */
  private void scheduleReloadStartUrl() {
    if (!isUiAlive() || browserFallbackStarted || pageRevealed) {
      return;
    }
    if (webView == null) {
      tryAttachWebView();
      return;
    }

    // With awaitingRetry set, onPageFinished for the error page returns early instead of revealing
    // it.
    awaitingRetry = true;
    // Pre-increment makes the first retry use attempt 1, which is 400 ms.
    final long delay = retryDelayMs(++startUrlRetries);
    Log.w(TAG, "Retrying start URL in WebView after " + delay + "ms (attempt " + startUrlRetries + ")");
    loadingContainer.removeCallbacks(reloadStartUrlRunnable);
    loadingContainer.postDelayed(reloadStartUrlRunnable, delay);
  }

  private void reloadStartUrl() {
    if (!isUiAlive() || pageRevealed || browserFallbackStarted || webView == null) {
      return;
    }
    startUrlLoaded = true;
    webView.loadUrl(BuildConfig.START_URL);
  }

  /**
   * Once the page has been shown, errors go to the browser fallback instead of being retried.
   */
  private boolean shouldRetryInWebView() {
    return !pageRevealed && !browserFallbackStarted;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void configureWebView() {
    final WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

    // Strip the WebView markers ("; wv" and "Version/4.0 ") from the user agent.
    final String defaultAgent = settings.getUserAgentString();
    // Each replace removes every occurrence of that substring from the default agent.
    settings.setUserAgentString(defaultAgent.replace("; wv", "").replace("Version/4.0 ", ""));

    final CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Third-party cookie acceptance is set per WebView, so it needs the created view.
    cookies.setAcceptThirdPartyCookies(webView, true);

    webView.setWebChromeClient(new WebChromeClient());
    webView.setWebViewClient(new VelleTorWebViewClient());
    installDocumentStartFilter();
  }

  private void installDocumentStartFilter() {
    if (hideDownloadBannerScript == null) {
      return;
    }
    // Without document-start support, the script runs only from onPageStarted and
    // injectBannerFilter.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      Log.w(TAG, "Document-start scripts are unavailable; using on-load filter only");
      return;
    }

    // The origin rule limits document-start injection to https pages on TARGET_HOST.
    WebViewCompat.addDocumentStartJavaScript(
      webView,
      hideDownloadBannerScript,
      Collections.singleton("https://" + TARGET_HOST));
  }

  /**
   * Lines are rejoined with '\n', so the result always ends with a newline; an IOException yields
   * null.
   */
  private String loadHideDownloadBannerScript() {
    try (InputStream input = getAssets().open("hide-download-banner.js");
         BufferedReader reader = new BufferedReader(
           new InputStreamReader(input, StandardCharsets.UTF_8))) {
      final StringBuilder script = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        script.append(line).append('\n');
      }
      return script.toString().replace("__TARGET_HOST__", TARGET_HOST);
    } catch (IOException exception) {
      Log.e(TAG, "Unable to load download banner hide script", exception);
      return null;
    }
  }

  private void logWebViewProvider() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Log.i(TAG, "WebView provider details unavailable below Android 8");
      return;
    }

    final PackageInfo provider = WebView.getCurrentWebViewPackage();
    if (provider == null) {
      Log.w(TAG, "No active WebView provider reported");
      return;
    }

    Log.i(TAG, "WebView provider=" + provider.packageName
      + ", version=" + provider.versionName);
  }

  /**
   * For other hosts, or without a script, the page is revealed at once; otherwise it is revealed
   * only in the evaluateJavascript callback, after the script has run.
   */
  private void injectBannerFilter(WebView view, String url) {
    final Uri uri = Uri.parse(url);
    if (!TARGET_HOST.equalsIgnoreCase(uri.getHost()) || hideDownloadBannerScript == null) {
      revealPage(view);
      return;
    }

    view.evaluateJavascript(hideDownloadBannerScript, result -> {
      Log.i(TAG, "Banner hide result=" + result + ", url=" + safeUrl(uri));
      revealPage(view);
    });
  }

  private void revealPage(WebView view) {
    pageReady = true;
    tryReveal(view);
  }

  /**
   * Repeated calls are no-ops once revealed. If the page is ready too early, the method reposts
   * itself for the remaining time: ready at 1,000 ms means another try 1,400 ms later.
   */
  private void tryReveal(WebView view) {
    if (pageRevealed || !pageReady || view == null) {
      return;
    }

    final long elapsed = SystemClock.elapsedRealtime() - splashStartedAt;
    if (elapsed < MIN_SPLASH_MS) {
      view.postDelayed(() -> tryReveal(view), MIN_SPLASH_MS - elapsed);
      return;
    }

    pageRevealed = true;
    view.animate().alpha(1f).setDuration(280).start();
    // When the 420 ms fade ends, the container is removed from layout and the splash animators are
    // cancelled.
    loadingContainer.animate()
      .alpha(0f)
      .setDuration(420)
      .setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          loadingContainer.setVisibility(View.GONE);
          stopSplashMotion();
        }
      })
      .start();
  }

  /**
   * The background zooms 2.5% once over 9 s, and the loader pulses its X scale between 0.18 and 1
   * every 1.4 s without end; all three are listed for stopSplashMotion.
   */
  private void startSplashMotion() {
    splashStartedAt = SystemClock.elapsedRealtime();
    splashAnimators.clear();
    splashBg.setScaleX(1f);
    splashBg.setScaleY(1f);
    splashLoader.setScaleX(0.18f);

    final ObjectAnimator backgroundX =
      ObjectAnimator.ofFloat(splashBg, View.SCALE_X, 1f, 1.025f);
    final ObjectAnimator backgroundY =
      ObjectAnimator.ofFloat(splashBg, View.SCALE_Y, 1f, 1.025f);
    backgroundX.setDuration(9_000);
    backgroundY.setDuration(9_000);
    backgroundX.setInterpolator(new LinearInterpolator());
    backgroundY.setInterpolator(new LinearInterpolator());

    final ObjectAnimator loader =
      ObjectAnimator.ofFloat(splashLoader, View.SCALE_X, 0.18f, 1f);
    loader.setDuration(1_400);
    loader.setRepeatCount(ValueAnimator.INFINITE);
    loader.setRepeatMode(ValueAnimator.REVERSE);
    loader.setInterpolator(new AccelerateDecelerateInterpolator());

    splashAnimators.add(backgroundX);
    splashAnimators.add(backgroundY);
    splashAnimators.add(loader);
    backgroundX.start();
    backgroundY.start();
    loader.start();
    Log.i(TAG, "Welcome motion started, version=" + BuildConfig.VERSION_NAME);
  }

  /**
   * Clearing the list makes a second call, from onDestroy after the reveal, do nothing.
   */
  private void stopSplashMotion() {
    for (final Animator animator : splashAnimators) {
      animator.cancel();
    }
    splashAnimators.clear();
  }

  /**
   * Opens the URI in a Custom Tab (preferring a known browser) and falls back
   * to a plain browser intent when no Custom Tab can be launched.
   */
  private void openBrowserFallback(Uri uri) {
    // One-shot: the flag is set before launching so that WebView retries stop.
    if (browserFallbackStarted || isFinishing()) {
      return;
    }
    browserFallbackStarted = true;
    Toast.makeText(this, R.string.webview_fallback, Toast.LENGTH_SHORT).show();

    final CustomTabsIntent customTab = new CustomTabsIntent.Builder()
      .setShowTitle(false)
      .setUrlBarHidingEnabled(true)
      .setShareState(CustomTabsIntent.SHARE_STATE_ON)
      .build();
    // When none of the listed browsers offers the service, the intent keeps no package and the
    // system picks the handler.
    final String provider = findCustomTabsProvider();
    if (provider != null) {
      customTab.intent.setPackage(provider);
    }

    try {
      Log.w(TAG, "Opening browser fallback, provider=" + provider
        + ", url=" + safeUrl(uri));
      // The activity finishes only after a successful launch.
      customTab.launchUrl(this, uri);
      finish();
    } catch (ActivityNotFoundException exception) {
      Log.w(TAG, "Custom Tab unavailable; trying browser intent", exception);
      openPlainBrowser(uri);
    }
  }

  private String findCustomTabsProvider() {
    final PackageManager packageManager = getPackageManager();
    for (final String browser : PREFERRED_BROWSERS) {
      final Intent service = new Intent(CUSTOM_TABS_SERVICE).setPackage(browser);
      if (packageManager.resolveService(service, 0) != null) {
        return browser;
      }
    }
    return null;
  }

  private void openPlainBrowser(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
      finish();
    } catch (ActivityNotFoundException exception) {
      // On failure the flag is reset so that a later error can try again, and the activity stays
      // open.
      browserFallbackStarted = false;
      Log.e(TAG, "No browser can open the configured URL", exception);
      Toast.makeText(this, R.string.unsupported_link, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Always returns true, so the WebView never loads the URI itself, even when no app handles it.
   */
  private boolean openExternalUri(Uri uri) {
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, uri));
    } catch (ActivityNotFoundException exception) {
      Log.w(TAG, "No handler for external URI scheme=" + uri.getScheme(), exception);
      Toast.makeText(this, R.string.unsupported_link, Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  /**
   * Returns false only for http or https on TARGET_HOST, which lets the WebView load it; another
   * host or scheme, such as mailto:, opens externally.
   */
  private boolean handleNavigation(Uri uri) {
    final String scheme = uri.getScheme();
    final boolean web = "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    if (!web || !TARGET_HOST.equalsIgnoreCase(uri.getHost())) {
      return openExternalUri(uri);
    }
    return false;
  }

  private String safeUrl(Uri uri) {
    return uri.buildUpon().clearQuery().fragment(null).build().toString();
  }

  @Override
  public void onBackPressed() {
    // Back steps through WebView history before leaving the activity.
    if (webView != null && webView.canGoBack()) {
      webView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onDestroy() {
    // Queued runnables are removed first so that no retry touches a destroyed WebView.
    if (loadingContainer != null) {
      loadingContainer.removeCallbacks(attachWebViewRunnable);
      loadingContainer.removeCallbacks(reloadStartUrlRunnable);
    }
    stopSplashMotion();
    if (webView != null) {
      webView.stopLoading();
      webView.setWebChromeClient(null);
      webView.setWebViewClient(null);
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  private final class VelleTorWebViewClient extends WebViewClient {
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // A new load clears the retry flag so that its own finish can reveal it.
      awaitingRetry = false;
      // Before the first reveal, each page start hides the view and shows the splash again; after
      // it, navigation stays visible.
      if (!pageRevealed) {
        view.setAlpha(0f);
        loadingContainer.setVisibility(View.VISIBLE);
      }
      final Uri uri = Uri.parse(url);
      Log.i(TAG, "Main page load started, url=" + safeUrl(uri));
      // Early run on the target host; injectBannerFilter runs the script again when the page
      // finishes.
      if (hideDownloadBannerScript != null && TARGET_HOST.equalsIgnoreCase(uri.getHost())) {
        view.evaluateJavascript(hideDownloadBannerScript, null);
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      Log.i(TAG, "Main page load finished, url=" + safeUrl(Uri.parse(url)));
      if (awaitingRetry) {
        return;
      }
      // An error page or a blank page before the reveal counts as a failed load and is retried.
      if (!pageRevealed && url != null
        && (url.startsWith("chrome-error://") || "about:blank".equals(url))) {
        scheduleReloadStartUrl();
        return;
      }
      injectBannerFilter(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // Both overloads send the URL to handleNavigation, covering old and new API levels.
      return handleNavigation(request.getUrl());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return handleNavigation(Uri.parse(url));
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      // Only main-frame responses with status 400 or above trigger a retry or the fallback.
      if (request.isForMainFrame() && errorResponse.getStatusCode() >= 400) {
        Log.w(TAG, "Main document HTTP error=" + errorResponse.getStatusCode()
          + ", url=" + safeUrl(request.getUrl()));
        if (shouldRetryInWebView()) {
          scheduleReloadStartUrl();
        } else {
          openBrowserFallback(request.getUrl());
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      super.onReceivedError(view, request, error);
      // Network-level failures of the main document are handled the same way as HTTP errors.
      if (request.isForMainFrame()) {
        Log.w(TAG, "Main document load error=" + error.getErrorCode()
          + ", url=" + safeUrl(request.getUrl()));
        if (shouldRetryInWebView()) {
          scheduleReloadStartUrl();
        } else {
          openBrowserFallback(request.getUrl());
        }
      }
    }
  }
}
