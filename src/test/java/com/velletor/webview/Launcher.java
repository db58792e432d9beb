package com.velletor.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: launches the app on Robolectric, which stands in for the device and its WebView
 * engine, and does only the host's part. Run with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  @Test
  public void launch() throws ClassNotFoundException {
    // The device: a WebView provider is installed, and frames come as time passes.
    final PackageInfo provider = new PackageInfo();
    provider.packageName = "com.google.android.webview";
    provider.versionName = "131.0";
    ShadowWebView.setCurrentWebViewPackage(provider);
    ShadowChoreographer.setPaused(true);

    final Application app = RuntimeEnvironment.getApplication();
    final Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    final Activity activity = Robolectric.buildActivity(
      Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

    // The engine: the page the app asked for starts and finishes, and the banner script answers.
    final WebView webView = (WebView) ((ViewGroup) activity.findViewById(R.id.webview_host)).getChildAt(0);
    final String url = shadowOf(webView).getLastLoadedUrl();
    final WebViewClient client = shadowOf(webView).getWebViewClient();
    client.onPageStarted(webView, url, null);
    client.onPageFinished(webView, url);
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
    for (int passed = 0; passed < 3_000; passed += 10) {
      ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    ShadowLog.getLogsForTag("VelleTorWebView").forEach(log -> System.out.println(log.tag + ": " + log.msg));
    final boolean shown = webView.getAlpha() == 1f
      && activity.findViewById(R.id.loading_container).getVisibility() == View.GONE;
    System.out.println("Loaded " + url + "; page shown: " + shown);
  }
}
