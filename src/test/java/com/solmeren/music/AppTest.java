/*
 * Robolectric tests drive the app end to end: setUp builds a started MainActivity and a live
 * PlaybackService, and tests call the page's Bridge directly, as the page script would. Intents
 * the app starts are only queued, and they reach the service when deliver passes them to
 * onStartCommand, so a test must call deliver after each report or lifecycle change before it
 * checks the notification or the overlays. Commands sent back to the page are read from the
 * WebView shadow's last evaluated script.
 */
package com.solmeren.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Each job of the app, run as the page and the system would run it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private ActivityController<MainActivity> app;
    private PlaybackService service;
    private ShadowApplication system;

    @Before public void setUp() {
        system = shadowOf(RuntimeEnvironment.getApplication());
        // setup takes the activity through create, start and resume; because nothing has been
        // reported yet, no service intent is queued.
        app = Robolectric.buildActivity(MainActivity.class).setup();
        service = Robolectric.setupService(PlaybackService.class);
        system.clearNextStartedActivities(); // the notification-permission request
    }

    private WebView web() {
        // The WebView is the only view given to setContentView, so it is child 0 of the content
        // frame.
        return (WebView) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private MainActivity.Bridge page() {
        return (MainActivity.Bridge) shadowOf(web()).getJavascriptInterface("Android");
    }

    private String lastControl() {
        return shadowOf(web()).getLastEvaluatedJavascript();
    }

    /** Hands every intent that the app started to the running service, as the system would. */
    private void deliver() {
        // Drains the whole queue in order, with flags 0 and start id 1 for every intent.
        for (Intent i; (i = system.getNextStartedService()) != null; ) service.onStartCommand(i, 0, 1);
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    /** The overlay windows; the activity's own window stands in the same list. */
    private List<View> bubbles() {
        ShadowWindowManagerImpl wm = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().stream().filter(v -> ((WindowManager.LayoutParams) v.getLayoutParams()).type
                == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).collect(Collectors.toList());
    }

    private ViewGroup bubble() {
        // Fails the test when no bubble or more than one is showing.
        assertEquals(1, bubbles().size());
        return (ViewGroup) bubbles().get(0);
    }

    private static String text(ViewGroup bubble, int child) {
        return ((TextView) bubble.getChildAt(child)).getText().toString();
    }

    private static void touch(View v, int action, float x, float y) {
        // Both times and the meta state are zero; only the action and the coordinates change from
        // call to call.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test public void startShowsThePlayerAndAsksForNotifications() {
        assertTrue(web().getSettings().getJavaScriptEnabled());
        assertEquals(app.get().getString(R.string.launchUrl), shadowOf(web()).getLastLoadedUrl());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions[0]);
        // Opening and leaving the app before the page reports a track tells the service nothing.
        app.pause().stop();
        // The queue has not been drained since setUp, so this also proves that the start sent
        // nothing.
        assertNull(system.getNextStartedService());
    }

    @Test public void nowPlayingShowsTheMediaNotification() {
        page().nowPlaying("Song", "Band", true);
        deliver();
        Notification n = notification();
        assertEquals("Song", text(n, Notification.EXTRA_TITLE));
        assertEquals("Band", text(n, Notification.EXTRA_TEXT));
        assertEquals("Previous", n.actions[0].title.toString());
        assertEquals("Pause", n.actions[1].title.toString());
        assertEquals("Next", n.actions[2].title.toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // A blank title and a null artist fall back to the app name and Paused, and a paused
        // notification is no longer ongoing, so it can be swiped away.
        page().nowPlaying("  ", null, false);
        deliver();
        n = notification();
        assertEquals("Élia Music", text(n, Notification.EXTRA_TITLE));
        assertEquals("Paused", text(n, Notification.EXTRA_TEXT));
        assertEquals("Play", n.actions[1].title.toString());
        assertFalse((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    }

    @Test public void notificationControlsReachThePageAndOpenTheApp() throws Exception {
        page().nowPlaying("Song", "", false);
        deliver();
        assertEquals("Paused", text(notification(), Notification.EXTRA_TEXT));
        String[] commands = {"prev", "toggle", "next"};
        // Actions 0, 1 and 2 map to prev, toggle and next; each action goes through the service,
        // so deliver must run before the page sees the command.
        for (int a = 0; a < 3; a++) {
            notification().actions[a].actionIntent.send();
            deliver();
            assertTrue(lastControl().contains("'" + commands[a] + "'"));
        }
        // The page never reports back here, so the service itself has flipped to playing after the
        // toggle.
        assertEquals("Pause", notification().actions[1].title.toString());

        // The content intent opens the activity directly, so no deliver is needed.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), system.getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void swipingThePausedNotificationStopsEverything() throws Exception {
        page().nowPlaying("Song", "Band", false);
        deliver();
        notification().deleteIntent.send();
        deliver();
        // Dismissing while paused pauses the page, removes the foreground notification and stops
        // the service.
        assertTrue(lastControl().contains("'pause'"));
        assertNull(notification());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void bubbleShowsWhilePlayingOutOfTheApp() {
        ShadowSettings.setCanDrawOverlays(true);
        page().nowPlaying("Song", "Band", false);
        // Hidden while paused: no bubble yet.
        app.pause().stop();
        deliver();
        assertTrue(bubbles().isEmpty());

        // Playing out of the app shows title and artist joined by a middle dot in child 1 and a
        // pause glyph in child 2.
        page().nowPlaying("Song", "Band", true);
        deliver();
        assertEquals("Song · Band", text(bubble(), 1));
        assertEquals("❚❚", text(bubble(), 2));

        app.start();
        deliver();
        assertTrue(bubbles().isEmpty());
    }

    @Test public void bubbleDragsOrOpensTheAppAndItsChipToggles() {
        ShadowSettings.setCanDrawOverlays(true);
        page().nowPlaying("Song", "", true);
        app.pause().stop();
        deliver();
        ViewGroup bubble = bubble();
        assertEquals("Song", text(bubble, 1));

        // A drag of 100 right and 500 up is not a tap, and the saved y ends at 0 rather than -500.
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        touch(bubble, MotionEvent.ACTION_MOVE, 100, -500);
        touch(bubble, MotionEvent.ACTION_UP, 100, -500);
        assertNull(system.getNextStartedActivity());
        assertEquals(100, service.getSharedPreferences("elia", 0).getInt("bubble_x", -1));
        assertEquals(0, service.getSharedPreferences("elia", 0).getInt("bubble_y", -1));

        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // A 2-pixel move counts as a tap and opens the app.
        touch(bubble, MotionEvent.ACTION_UP, 2, 2);
        assertEquals(MainActivity.class.getName(), system.getNextStartedActivity().getComponent().getClassName());

        // Showing and hiding the app rebuilds the bubble, which must come back at the saved x of
        // 100.
        app.restart().resume().pause().stop();
        deliver();
        bubble = bubble();
        assertEquals(100, ((WindowManager.LayoutParams) bubble.getLayoutParams()).x);

        // The chip sends toggle and, without any report from the page, switches its own glyph and
        // the notification to paused.
        bubble.getChildAt(2).performClick();
        assertTrue(lastControl().contains("'toggle'"));
        assertEquals("▶", text(bubble, 2));
        assertEquals("Play", notification().actions[1].title.toString());
    }

    @Test public void bubbleSettingTurnsItOffAndOnAsksForThePermission() {
        ShadowSettings.setCanDrawOverlays(true);
        // With the setting off, the bubble stays hidden although the permission is granted, and no
        // settings screen opens.
        page().setOverlayEnabled(false);
        page().nowPlaying("Song", "Band", true);
        app.pause().stop();
        deliver();
        assertTrue(bubbles().isEmpty());
        assertNull(system.getNextStartedActivity());

        ShadowSettings.setCanDrawOverlays(false);
        // Turning the setting on without the permission still saves the flag, then opens the
        // overlay screen for this package.
        page().setOverlayEnabled(true);
        assertTrue(service.getSharedPreferences("elia", 0).getBoolean("overlay_enabled", false));
        Intent asked = system.getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.solmeren.music", asked.getDataString());
    }
}
