/*
 * Hosts the web player in a WebView and relays between it and PlaybackService. The page calls
 * Bridge to report the current track, which sets reported and sends an update intent to the
 * service; after that first report, onStart and onStop tell the service whether the app is in
 * front. In the other direction, the static current field lets sendControl reach the live activity
 * from outside and run a command in the page on the UI thread.
 */
package com.solmeren.music;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The start: shows the web player in a WebView. The page reports what plays through the
 * JavaScript interface "Android"; sendControl runs the page's window.appControl(cmd).
 */
public class MainActivity extends Activity {

    /**
     * Points at the most recently created activity; sendControl reads it, and onDestroy clears it
     * only while it still points at that activity.
     */
    private static MainActivity current;

    private WebView web;
    // Set once the page has reported a track, so that opening the app alone posts no notification.
    private volatile boolean reported;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        // Registered before loadUrl, so window.Android exists for the page's first load.
        web.addJavascriptInterface(new Bridge(), "Android");
        setContentView(web);
        web.loadUrl(getString(R.string.launchUrl));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip
            // the request.
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        // Tells the service the app is in front again; onStop sends the opposite before the
        // activity stops.
        if (reported) toService(PlaybackService.ACTION_APP_VISIBLE);
    }

    @Override protected void onStop() {
        if (reported) toService(PlaybackService.ACTION_APP_HIDDEN);
        super.onStop();
    }

    @Override protected void onDestroy() {
        // A newer activity may already have replaced current, and clearing it then would cut
        // sendControl off from the live page.
        if (current == this) current = null;
        super.onDestroy();
    }

    private void toService(String action) {
        startService(new Intent(this, PlaybackService.class).setAction(action));
    }

    /** Runs cmd ("toggle", "next", "prev", "pause") in the page's player; nothing without an activity. */
    public static void sendControl(String cmd) {
        // Read once into a local so that a later onDestroy nulling current cannot affect the
        // lambda below.
        MainActivity a = current;
        if (a == null) return;
        // evaluateJavascript must run on the UI thread. The guard makes this do nothing when the
        // page has no appControl; for example, cmd next becomes window.appControl &&
        // window.appControl('next').
        a.runOnUiThread(() -> a.web.evaluateJavascript(
                "window.appControl && window.appControl('" + cmd + "')", null));
    }

    /** What the page calls, as window.Android. */
    public class Bridge {
        /**
         * JavascriptInterface methods run on a WebView background thread, not the UI thread, which
         * is why reported is volatile; every call sends a fresh update, even an unchanged one.
         */
        @JavascriptInterface public void nowPlaying(String title, String artist, boolean playing) {
            reported = true;
            startService(new Intent(MainActivity.this, PlaybackService.class)
                    .setAction(PlaybackService.ACTION_UPDATE)
                    .putExtra("title", title).putExtra("artist", artist).putExtra("playing", playing));
        }

        /** The page's in-app bubble setting; turning it on asks for the overlay permission if needed. */
        @JavascriptInterface public void setOverlayEnabled(boolean enabled) {
            // Saved whatever the permission state, so the setting holds even if the user never
            // grants the permission.
            getSharedPreferences("elia", MODE_PRIVATE).edit().putBoolean("overlay_enabled", enabled).apply();
            if (enabled && !Settings.canDrawOverlays(MainActivity.this)) {
                // Opens the system overlay screen for this package; nothing here waits for the
                // user's answer.
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())));
            }
        }
    }
}
