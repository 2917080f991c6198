package com.ellavia.uatt2o;

import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does, on a device whose WebView is current. */
public final class AppStart {
    private AppStart() {}

    public static MainActivity start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
