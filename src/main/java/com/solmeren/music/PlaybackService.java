/*
 * Keeps a foreground media notification, plus a draggable overlay pill while the app is hidden, in
 * step with the last state pushed in through ACTION_UPDATE. Each start intent goes through
 * onStartCommand. It changes the title, artist, playing and appVisible fields, then rebuilds the
 * notification and the bubble from them; STOP instead tears both down and ends the service.
 * Notification buttons come back into this same service as PendingIntents carrying the ACTION
 * constants. The bubble's button calls MainActivity.sendControl directly. The bubble's dragged
 * position is saved in the "elia" preferences.
 */
package com.solmeren.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Foreground service that shows a media notification (prev / play-pause / next)
 * and a floating mini-player bubble on top of other apps while the app is hidden.
 * Playback commands are forwarded through MainActivity.sendControl.
 */
public class PlaybackService extends Service {

    /**
     * Actions handled by onStartCommand; TOGGLE, NEXT and PREV are sent back by the notification
     * buttons, and STOP by its delete intent.
     */
    public static final String ACTION_UPDATE      = "com.solmeren.music.UPDATE";
    public static final String ACTION_TOGGLE      = "com.solmeren.music.TOGGLE";
    public static final String ACTION_NEXT        = "com.solmeren.music.NEXT";
    public static final String ACTION_PREV        = "com.solmeren.music.PREV";
    public static final String ACTION_STOP        = "com.solmeren.music.STOP";
    public static final String ACTION_APP_VISIBLE = "com.solmeren.music.APP_VISIBLE";
    public static final String ACTION_APP_HIDDEN  = "com.solmeren.music.APP_HIDDEN";

    private static final String CHANNEL_ID = "elia_playback";
    /**
     * The same id is used by startForeground and by the plain notify fallback, so each refresh
     * replaces one notification rather than adding another.
     */
    private static final int NOTIF_ID = 2208;

    /**
     * Display state shown until the first UPDATE arrives; title falls back to this default
     * whenever an update carries a blank title.
     */
    private String title = "Élia Music", artist = "";
    private boolean playing = false;
    /**
     * Starts true, so no bubble appears until an APP_HIDDEN intent arrives.
     */
    private boolean appVisible = true;

    private WindowManager wm;
    /**
     * The three view fields are set while building the bubble and cleared together by
     * removeBubble.
     */
    private View bubble;
    private TextView bubbleTitle, bubblePlay;

    @Override public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // On O and later the channel must exist before a notification is built with CHANNEL_ID;
        // low importance makes it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Now playing",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Music controls while Élia plays in the background");
            ch.setShowBadge(false);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(ch);
        }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted sticky service can receive a null intent; then no field changes and the
        // notification is rebuilt from the current values.
        String a = intent != null ? intent.getAction() : null;
        if (ACTION_UPDATE.equals(a)) {
            // nonEmpty trims, so "  " becomes "Élia Music" and " Song " becomes "Song".
            title = nonEmpty(intent.getStringExtra("title"), "Élia Music");
            artist = nonEmpty(intent.getStringExtra("artist"), "");
            playing = intent.getBooleanExtra("playing", false);
        } else if (ACTION_TOGGLE.equals(a)) {
            MainActivity.sendControl("toggle");
            // Flipped locally so the button label changes at once; the next UPDATE from the player
            // overwrites it.
            playing = !playing;
        } else if (ACTION_NEXT.equals(a)) {
            MainActivity.sendControl("next");
        } else if (ACTION_PREV.equals(a)) {
            MainActivity.sendControl("prev");
        } else if (ACTION_APP_VISIBLE.equals(a)) {
            appVisible = true;
        } else if (ACTION_APP_HIDDEN.equals(a)) {
            appVisible = false;
        } else if (ACTION_STOP.equals(a)) {
            // STOP returns before showNotification, so the notification it removes is not posted
            // again, and START_NOT_STICKY keeps the system from restarting the service.
            MainActivity.sendControl("pause");
            removeBubble();
            stopForegroundCompat();
            stopSelf();
            return START_NOT_STICKY;
        }
        // Every other action, including an unknown or null one, falls through to redraw both the
        // notification and the bubble.
        showNotification();
        refreshBubble();
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent i) { return null; }

    private static String nonEmpty(String s, String d) {
        return (s == null || s.trim().isEmpty()) ? d : s.trim();
    }

    private PendingIntent servicePI(String action, int code) {
        // Each action gets its own request code (1, 2, 3, 5). FLAG_UPDATE_CURRENT reuses an
        // existing matching PendingIntent instead of creating another.
        return PendingIntent.getService(this, code,
                new Intent(this, PlaybackService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
    private PendingIntent openAppPI() {
        return PendingIntent.getActivity(this, 10,
                new Intent(this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @SuppressWarnings("deprecation")
    private void showNotification() {
        Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(artist.isEmpty() ? (playing ? "Playing" : "Paused") : artist)
                .setContentIntent(openAppPI())
                .setOngoing(playing) // persistent while playing; dismissible only when paused
                .setShowWhen(false)
                .setColor(Color.parseColor("#7C5CFF"))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setDeleteIntent(servicePI(ACTION_STOP, 5))
                .addAction(new Notification.Action.Builder(null, "Previous",
                        servicePI(ACTION_PREV, 1)).build())
                .addAction(new Notification.Action.Builder(null, playing ? "Pause" : "Play",
                        servicePI(ACTION_TOGGLE, 2)).build())
                .addAction(new Notification.Action.Builder(null, "Next",
                        servicePI(ACTION_NEXT, 3)).build());
        // Indices 0, 1, 2 are the three addAction calls in order, so reordering those calls
        // changes which buttons appear in compact view.
        b.setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        Notification n = b.build();
        // Called on every refresh; calling startForeground again with the same id updates the
        // shown notification.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // Foreground start failed: fall back to a plain notification so the
            // user keeps the Play/Pause controls.
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(NOTIF_ID, n);
        }
    }

    private void stopForegroundCompat() {
        // STOP_FOREGROUND_REMOVE also takes the notification down.
        stopForeground(Service.STOP_FOREGROUND_REMOVE);
    }

    // ----- Floating bubble (mini player) -------------------------------------
    private boolean overlayAllowed() {
        // Needs both the in-app setting (default true) and the system draw-over-apps permission.
        return getSharedPreferences("elia", MODE_PRIVATE).getBoolean("overlay_enabled", true)
                && Settings.canDrawOverlays(this);
    }

    private void refreshBubble() {
        // Bubble only while the app leaves the screen AND something is playing (or already docked).
        if (appVisible || !overlayAllowed() || (!playing && bubble == null)) {
            removeBubble();
            return;
        }
        // addBubble can leave bubble null if wm is missing or addView fails; a later refresh then
        // tries again.
        if (bubble == null) addBubble();
        if (bubbleTitle != null) bubbleTitle.setText(artist.isEmpty() ? title : (title + " · " + artist));
        if (bubblePlay != null) bubblePlay.setText(playing ? "❚❚" : "▶");
    }

    private int dp(float v) {
        // Converts dp to pixels by screen density and truncates, e.g. at density 2.0 dp(14) gives
        // 28.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private void addBubble() {
        if (wm == null) return;
        LinearLayout pill = new LinearLayout(this);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(dp(14), dp(8), dp(8), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F0000000"));
        bg.setCornerRadius(dp(26));
        bg.setStroke(dp(1), Color.parseColor("#33FFFFFF"));
        pill.setBackground(bg);
        pill.setElevation(dp(8));

        TextView mark = new TextView(this);
        mark.setText("♪"); mark.setTextColor(Color.parseColor("#B9A6FF"));
        mark.setTextSize(16);
        mark.setPadding(0, 0, dp(8), 0);
        pill.addView(mark);

        bubbleTitle = new TextView(this);
        bubbleTitle.setTextColor(Color.WHITE);
        bubbleTitle.setTextSize(13);
        bubbleTitle.setTypeface(Typeface.DEFAULT_BOLD);
        bubbleTitle.setSingleLine(true);
        bubbleTitle.setEllipsize(TextUtils.TruncateAt.END);
        // Caps long "title · artist" text at 170dp; the text is kept to one line and cut off with
        // an ellipsis at the end.
        bubbleTitle.setMaxWidth(dp(170));
        pill.addView(bubbleTitle);

        bubblePlay = new TextView(this);
        bubblePlay.setTextColor(Color.BLACK);
        bubblePlay.setTextSize(13);
        bubblePlay.setGravity(Gravity.CENTER);
        GradientDrawable chip = new GradientDrawable();
        chip.setColor(Color.WHITE); chip.setShape(GradientDrawable.OVAL);
        bubblePlay.setBackground(chip);
        // A fixed 36dp square with an oval background makes the round play button.
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(36), dp(36));
        clp.leftMargin = dp(10);
        pill.addView(bubblePlay, clp);

        // TYPE_APPLICATION_OVERLAY is the overlay type on O and later; older releases use
        // TYPE_PHONE.
        int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        // With this gravity, x is an offset from the horizontal centre and y from the top, so a
        // saved x of 0 centres the pill.
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        SharedPreferences sp = getSharedPreferences("elia", MODE_PRIVATE);
        lp.x = sp.getInt("bubble_x", 0);
        lp.y = sp.getInt("bubble_y", dp(10));

        // ▶/❚❚ button inside the bubble
        bubblePlay.setOnClickListener(v -> {
            MainActivity.sendControl("toggle");
            playing = !playing;
            bubblePlay.setText(playing ? "❚❚" : "▶");
            showNotification();
        });

        // Drag freely; tap (no move) opens the app.
        pill.setOnTouchListener(new View.OnTouchListener() {
            // sx, sy hold the window position and tx, ty the raw touch point at ACTION_DOWN; each
            // move is measured from them.
            int sx, sy; float tx, ty; boolean moved;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = lp.x; sy = lp.y; tx = e.getRawX(); ty = e.getRawY(); moved = false; return true;
                    case MotionEvent.ACTION_MOVE:
                        float dx = e.getRawX() - tx, dy = e.getRawY() - ty;
                        // A 6dp threshold separates a tap from a drag, and once set, moved stays
                        // true for the rest of the gesture. Example: a 4dp move and then an 8dp
                        // move counts as a drag.
                        if (Math.abs(dx) > dp(6) || Math.abs(dy) > dp(6)) moved = true;
                        // y is clamped at 0 so the pill cannot go above the top edge; x is not
                        // clamped.
                        lp.x = sx + (int) dx; lp.y = Math.max(0, sy + (int) dy);
                        try { wm.updateViewLayout(pill, lp); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                        if (moved) {
                            // The position is saved only after a drag, and addBubble reads it back
                            // when the bubble is next created.
                            getSharedPreferences("elia", MODE_PRIVATE).edit()
                                    .putInt("bubble_x", lp.x).putInt("bubble_y", lp.y).apply();
                        } else {
                            // A tap opens the app through the same PendingIntent as the
                            // notification body.
                            try { openAppPI().send(); } catch (Exception ignored) {}
                        }
                        return true;
                }
                // Other events, such as ACTION_CANCEL, are not consumed and save no position.
                return false;
            }
        });

        // bubble is set only after addView succeeds, so a failed attach leaves it null for the
        // next refresh to retry.
        try { wm.addView(pill, lp); bubble = pill; } catch (Exception e) { bubble = null; }
    }

    private void removeBubble() {
        // Errors from removeView are ignored, and the fields are cleared either way so the next
        // refresh builds a fresh bubble.
        if (bubble != null && wm != null) { try { wm.removeView(bubble); } catch (Exception ignored) {} }
        bubble = null; bubbleTitle = null; bubblePlay = null;
    }

    /**
     * Removes the overlay so its window does not outlive the service.
     */
    @Override public void onDestroy() { removeBubble(); super.onDestroy(); }
}
