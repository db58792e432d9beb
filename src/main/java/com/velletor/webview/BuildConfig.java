package com.velletor.webview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velletor.webview";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String START_URL = "https://web.portal.example/en/fantasy?seo_channel=seo-T9-KLK1";
}
