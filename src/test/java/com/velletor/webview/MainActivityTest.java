/*
 * Drives MainActivity under Robolectric and plays the WebView engine's part by hand. Each test
 * launches the activity, then feeds page-started, page-finished and error events into the
 * WebViewClient the activity installed. It advances the paused main looper in 10 ms steps so that
 * delayed retries and animations run. launch() sets the shared controller and activity fields, and
 * the helpers reach the WebView as the first child of the webview host. Outcomes are read from
 * views, the log tag, toasts, started intents and shadow records.
 */
package com.velletor.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The tests expect every initial load and every retry to use this URL, and assertReloadAfter
   * checks for it.
   */
  private static final String START_URL = BuildConfig.START_URL;
  /**
   * Must match the tag the activity logs under, since logged() only searches logs with this tag.
   */
  private static final String TAG = "VelleTorWebView";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Set by launch(); the destroy test uses it to drive the lifecycle directly.
   */
  private ActivityController<MainActivity> controller;
  private MainActivity activity;

  /**
   * Runs before each test. Tests that need the provider to be absent clear it again before
   * launching.
   */
  @Before
  public void providerPresentAndFramesFollowClock() {
    ShadowWebView.setCurrentWebViewPackage(provider());
    // With frames paused, frame callbacks wait for looper time, so animations advance only through
    // idle().
    ShadowChoreographer.setPaused(true);
  }

  @Test
  public void launcherShowsSplashAndPadsRootBySystemBars() {
    // Resolving the launch intent checks that the manifest makes MainActivity the entry point.
    final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
    activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    final View loader = activity.findViewById(R.id.splash_loader);
    assertTrue(activity.findViewById(R.id.splash_bg).isShown() && loader.isShown());
    assertTrue(logged("Welcome motion started"));
    // After 700 ms of frames, the loader has grown past 0.18 scale and the background past 1.
    idle(700);
    assertTrue(loader.getScaleX() > 0.18f && activity.findViewById(R.id.splash_bg).getScaleX() > 1f);

    final View root = activity.findViewById(R.id.root_container);
    // Top inset 63 and bottom inset 126 must come back as the root's padding.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
      .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 63, 0, 126)).build());
    assertEquals(63, root.getPaddingTop());
    assertEquals(126, root.getPaddingBottom());
  }

  @Test
  public void waitsForWebViewProviderThenLoadsConfiguredStartUrl() {
    // With no provider, the activity cannot create the WebView and has to wait and retry.
    ShadowWebView.setCurrentWebViewPackage(null);
    // This default agent carries a "; wv" token and a "Version/4.0" token, and neither appears in
    // the user agent asserted below.
    RoboWebSettings.setDefaultUserAgentOverride("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) "
      + "AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0 Mobile Safari/537.36");
    launch();
    // 5300 ms covers waits of 400, 800, 1600 and 2500. Each attempt doubles the wait, capped at
    // 2500, so the fifth wait is also 2500.
    idle(400 + 800 + 1600 + 2500);
    for (String wait : new String[] {"400ms (attempt 1)", "800ms (attempt 2)", "1600ms (attempt 3)",
        "2500ms (attempt 4)", "2500ms (attempt 5)"}) {
      assertTrue(wait, logged("waiting " + wait));
    }
    // The host stays empty, so webView() returns null.
    assertNull(webView());

    ShadowWebView.setCurrentWebViewPackage(provider());
    // One more capped wait reaches an attempt that finds the provider.
    idle(2500);
    assertEquals(1, ((ViewGroup) activity.findViewById(R.id.webview_host)).getChildCount());
    final WebView webView = webView();
    assertEquals(START_URL, shadowOf(webView).getLastLoadedUrl());
    assertTrue(webView.getSettings().getJavaScriptEnabled() && webView.getSettings().getDomStorageEnabled());
    assertEquals("Mozilla/5.0 (Linux; Android 15; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) "
      + "Chrome/131.0 Mobile Safari/537.36", webView.getSettings().getUserAgentString());
    assertTrue(CookieManager.getInstance().acceptCookie());
  }

  @Test
  public void bannerScriptRunsBeforeRevealAndSplashStaysForMinimumTime() {
    launch();
    finishPage(START_URL);
    final String script = shadowOf(webView()).getLastEvaluatedJavascript();
    // The evaluated script names the target host with its placeholder already replaced.
    assertTrue(script.contains("location.hostname !== 'web.portal.example'"));
    assertFalse(script.contains("__TARGET_HOST__"));
    idle(3000);
    // Without the script's answer the page stays hidden, even well past the splash time.
    assertFalse(pageShown());

    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    idle(600);
    assertTrue(pageShown());
  }

  @Test
  public void pageOnOtherHostIsRevealedWithoutScript() {
    launch();
    finishPage("https://other.example/");
    // A page on another host gets no script, yet it is still revealed.
    assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
    idle(2300);
    // Not shown at 2300 ms but shown by 2900 ms, so the minimum splash time falls between the two.
    assertFalse(pageShown());
    idle(600);
    assertTrue(pageShown());
  }

  @Test
  public void failedStartReloadsStartUrlAfterGrowingDelay() {
    launch();
    final WebView webView = webView();
    final WebViewClient client = shadowOf(webView).getWebViewClient();

    // An error-page URL, about:blank, a main-frame 503 and a main-frame network error each count
    // as failures. The delays grow 400, 800, 1600 and then the 2500 cap.
    finishPage("chrome-error://chromewebdata/");
    assertReloadAfter(400);
    finishPage("about:blank");
    assertReloadAfter(800);
    // Loading another URL first keeps assertReloadAfter's "not yet START_URL" check meaningful.
    webView.loadUrl("https://web.portal.example/down");
    client.onReceivedHttpError(webView, request("https://web.portal.example/down", true),
      new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
    assertReloadAfter(1600);
    webView.loadUrl("https://web.portal.example/down");
    client.onReceivedError(webView, request("https://web.portal.example/down", true), error());
    assertReloadAfter(2500);

    // Sub-resource failures (mainFrame false) must not trigger a reload, so the lobby URL survives
    // 5000 ms.
    webView.loadUrl("https://web.portal.example/lobby");
    client.onReceivedHttpError(webView, request("https://cdn.example/a.js", false),
      new WebResourceResponse("text/javascript", "utf-8", 404, "Not Found", null, null));
    client.onReceivedError(webView, request("https://cdn.example/b.png", false), error());
    idle(5000);
    assertEquals("https://web.portal.example/lobby", shadowOf(webView).getLastLoadedUrl());
  }

  @Test
  public void errorAfterRevealOpensCustomTabInBrowserOfferingServiceAndCloses() {
    // This package is installed but offers no custom tabs service. The intent must go to the
    // package that does offer one.
    shadowOf(app.getPackageManager()).installPackage(packageInfo("org.chromium.chrome"));
    offerCustomTabs("com.android.chrome");
    launch();
    reveal();

    shadowOf(webView()).getWebViewClient()
      .onReceivedError(webView(), request("https://web.portal.example/game", true), error());
    assertEquals(app.getString(R.string.webview_fallback), ShadowToast.getTextOfLatestToast());
    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("https://web.portal.example/game", started.getDataString());
    assertEquals("com.android.chrome", started.getPackage());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void errorAfterRevealWithoutCustomTabHandlerUsesPlainBrowserElseStaysOpen() {
    offerCustomTabs("com.android.chrome");
    // Makes startActivity fail when nothing resolves the intent. With no handler, the error shows
    // the unsupported-link toast and the activity stays open.
    shadowOf(app).checkActivities(true);
    launch();
    reveal();
    final WebViewClient client = shadowOf(webView()).getWebViewClient();

    client.onReceivedHttpError(webView(), request(START_URL, true),
      new WebResourceResponse("text/html", "utf-8", 500, "Error", null, null));
    assertEquals(app.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());

    // Once an https VIEW handler exists, the fallback sends a plain intent with no package and
    // then finishes.
    final ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewFilter());
    client.onReceivedError(webView(), request(START_URL, true), error());
    final Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(START_URL, started.getDataString());
    assertNull(started.getPackage());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void onlyTargetHostLinksStayInWebView() {
    launch();
    final WebViewClient client = shadowOf(webView()).getWebViewClient();
    // Links to the target host over https or http stay in the WebView, through both overloads.
    assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://web.portal.example/promo", true)));
    assertFalse(client.shouldOverrideUrlLoading(webView(), "http://web.portal.example/"));
    // A subdomain is not the target host, so it and the mailto link are handed to an external
    // activity.
    for (String url : new String[] {"https://other.example/", "https://m.web.portal.example/",
        "mailto:help@portal.example"}) {
      assertTrue(url, client.shouldOverrideUrlLoading(webView(), request(url, true)));
      assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    shadowOf(app).checkActivities(true);
    // With no handler, the link is still consumed: a toast appears and the WebView stays on the
    // start URL.
    assertTrue(client.shouldOverrideUrlLoading(webView(), request("tel:+100", true)));
    assertEquals(app.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast());
    assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInWebViewHistoryElseCloses() {
    launch();
    shadowOf(webView()).setCanGoBack(true);
    // When history allows it, back calls goBack exactly once instead of finishing.
    activity.onBackPressed();
    assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    assertFalse(activity.isFinishing());

    shadowOf(webView()).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void destroyCancelsRetryStopsSplashAndDestroysWebView() {
    launch();
    final WebView webView = webView();
    // This failure schedules a 400 ms reload, which destroy must cancel.
    finishPage("chrome-error://chromewebdata/");
    final View loader = activity.findViewById(R.id.splash_loader);
    controller.destroy();
    // Taken just after destroy, so any later frame that changed the loader would show up as a
    // difference.
    final float scale = loader.getScaleX();

    idle(1000);
    assertEquals("chrome-error://chromewebdata/", shadowOf(webView).getLastLoadedUrl());
    assertTrue(shadowOf(webView).wasDestroyCalled());
    assertEquals(scale, loader.getScaleX(), 0f);
  }

  private void launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // 20 ms lets work posted during setup run, such as creating the WebView.
    idle(20);
  }

  private WebView webView() {
    // Returns null while the host has no child, for example before the provider appears.
    return (WebView) ((ViewGroup) activity.findViewById(R.id.webview_host)).getChildAt(0);
  }

  /** The engine's part: it navigates to the URL and reports the page started and finished. */
  private void finishPage(String url) {
    // Recorded by the shadow as the last loaded URL, which assertReloadAfter compares against.
    webView().loadUrl(url);
    final WebViewClient client = shadowOf(webView()).getWebViewClient();
    client.onPageStarted(webView(), url, null);
    client.onPageFinished(webView(), url);
  }

  private void reveal() {
    finishPage(START_URL);
    // "1" is the banner script's answer that lets the reveal proceed.
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
    // 3000 ms is past the minimum splash time seen in the other-host test.
    idle(3000);
    assertTrue(pageShown());
  }

  private void assertReloadAfter(long delayMs) {
    // Checking one millisecond before and at the delay pins the reload to that exact time. For
    // example, 400 runs as 399 ms, then 1 ms.
    idle(delayMs - 1);
    assertNotEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
    idle(1);
    assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
    // Reports the reloaded page as started, as the engine would, before the next failure is fed
    // in.
    shadowOf(webView()).getWebViewClient().onPageStarted(webView(), START_URL, null);
  }

  private boolean pageShown() {
    // Shown means the WebView is fully opaque and the loading container is gone.
    return webView().getAlpha() == 1f
      && activity.findViewById(R.id.loading_container).getVisibility() == View.GONE;
  }

  private void offerCustomTabs(String browser) {
    // A service in the browser's package with the custom tabs action filter makes that package
    // look like it offers the service.
    final ComponentName service = new ComponentName(browser, browser + ".CustomTabsService");
    shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(app.getPackageManager()).addIntentFilterForService(service,
      new IntentFilter("android.support.customtabs.action.CustomTabsService"));
  }

  /**
   * Matches a default-category https VIEW intent, so a plain browser intent resolves.
   */
  private static IntentFilter viewFilter() {
    final IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme("https");
    return filter;
  }

  private static boolean logged(String text) {
    // Substring match against every message logged under TAG so far.
    return ShadowLog.getLogsForTag(TAG).stream().anyMatch(log -> log.msg.contains(text));
  }

  /** Lets time pass in small steps, as a device's frames would, so animations advance. */
  private static void idle(long ms) {
    // Steps of at most 10 ms. For example, idle(25) runs steps of 10, 10 and 5.
    for (long passed = 0; passed < ms; passed += 10) {
      ShadowLooper.idleMainLooper(Math.min(10, ms - passed), TimeUnit.MILLISECONDS);
    }
  }

  private static PackageInfo provider() {
    return packageInfo("com.google.android.webview");
  }

  private static PackageInfo packageInfo(String name) {
    final PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.versionName = "131.0";
    return info;
  }

  private static WebResourceRequest request(String url, boolean mainFrame) {
    // getUrl returns the parsed URI; any other call returns the flag, which is what isForMainFrame
    // reads.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
      new Class<?>[] {WebResourceRequest.class},
      (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
  }

  private static WebResourceError error() {
    // A fixed host-lookup failure; the tests use it for every network error they feed in.
    return new WebResourceError() {
      @Override
      public int getErrorCode() {
        return WebViewClient.ERROR_HOST_LOOKUP;
      }

      @Override
      public CharSequence getDescription() {
        return "net::ERR_NAME_NOT_RESOLVED";
      }
    };
  }
}
