package com.ralravik.clientgs.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service that keeps the process, and with it the network
 * connection, alive while the player is away from the game.
 *
 * paused(true, seconds) arms a timer that stops the service once the away
 * time runs out; paused(false, ...) cancels it. The service also stops when
 * the task is removed or stop() is called.
 */
public final class RanKeepOnline extends Service {
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_CHANNEL_NAME = "channelName";

    /**
     * The fixed id means repeated starts update one notification instead of adding new ones.
     */
    private static final int NOTE_ID = 0xB9B;
    private static final String CHANNEL = "ran_keep_online";

    // Set once the service is in the foreground, cleared by onDestroy().
    private static volatile RanKeepOnline instance;
    private static volatile String lastError = "";
    /**
     * true only after startForeground succeeded; cleared by onDestroy() or a failed start.
     */
    private static volatile boolean running;
    /**
     * Only incremented on the main thread, by timeUp.
     */
    private static volatile int timeUps;

    /**
     * All timer work goes through this handler, so posting, removing and running timeUp happen in
     * order on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Start (or re-assure) the foreground service.
     *
     * @param text shown in the notification
     * @param channelName the notification channel's name in the system's
     *                    notification settings
     */
    public static boolean start(Activity activity, String text,
                                String channelName) {
        if (activity == null) return false;
        try {
            Context ctx = activity.getApplicationContext();
            Intent intent = new Intent(ctx, RanKeepOnline.class);
            intent.putExtra(EXTRA_TEXT, text);
            intent.putExtra(EXTRA_CHANNEL_NAME, channelName);
            // true means the request was sent, not that the service reached the foreground. Check
            // isRunning() or lastError() for that.
            ctx.startForegroundService(intent);
            return true;
        } catch (Throwable t) {
            // Kept for lastError() instead of thrown at the caller.
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            return false;
        }
    }

    public static void stop(Activity activity) {
        if (activity == null) return;
        try {
            Context ctx = activity.getApplicationContext();
            ctx.stopService(new Intent(ctx, RanKeepOnline.class));
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
        }
    }

    /**
     * Arm or cancel the away timer of the running service.
     *
     * @param paused true arms the timer, false only cancels a pending one
     * @param keepSeconds how long the service stays up after the pause,
     *                    at least one second
     */
    public static void paused(final boolean paused, final int keepSeconds) {
        MAIN.post(new Runnable() {
            public void run() {
                RanKeepOnline svc = instance;
                // Without a service in the foreground, the request is dropped rather than
                // remembered for a later start.
                if (svc == null) return;
                // Any pending timer is cancelled first, so only the latest pause decides when the
                // service stops.
                MAIN.removeCallbacks(svc.timeUp);
                if (paused) {
                    // A value of 0 or less becomes 1 second, and 180 gives 180000 ms. The long
                    // multiply keeps large second counts from overflowing int.
                    MAIN.postDelayed(svc.timeUp,
                        Math.max(1, keepSeconds) * 1000L);
                }
            }
        });
    }

    /** Whether the service is currently in the foreground. */
    public static boolean isRunning() { return running; }
    /** How many times the away timer ran out and stopped the service. */
    public static int timeUpCount() { return timeUps; }

    public static String lastError() { return lastError; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls back to the default text and channel name in build().
        String text = intent == null ? null
            : intent.getStringExtra(EXTRA_TEXT);
        String channelName = intent == null ? null
            : intent.getStringExtra(EXTRA_CHANNEL_NAME);
        try {
            Notification note = build(text, channelName);
            // From API 34 a foreground service type must be passed with the notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTE_ID, note,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTE_ID, note);
            }
            instance = this;
            running = true;
        } catch (Throwable t) {
            lastError = t.getClass().getSimpleName() + ": " + t.getMessage();
            running = false;
            // If entering the foreground fails, the service stops itself and isRunning() stays
            // false.
            stopSelf();
        }
        // The system does not recreate the service after the process is killed.
        return START_NOT_STICKY;
    }

    private Notification build(String text, String channelName) {
        if (text == null || text.length() == 0) {
            // This text is fixed and does not follow keepSeconds.
            text = "Online. You stay connected for 3 minutes when you switch apps.";
        }
        if (channelName == null || channelName.length() == 0) {
            channelName = "Online while away";
        }
        CharSequence appName = getApplicationInfo().loadLabel(getPackageManager());

        NotificationManager manager =
            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Calling this again with the same id can rename the channel. The low importance,
            // sound and vibration settings stay as first created.
            NotificationChannel ch = new NotificationChannel(CHANNEL,
                channelName, NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            manager.createNotificationChannel(ch);
        }
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        b.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
            .setContentTitle(appName)
            .setContentText(text)
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE);

        Intent launch = getPackageManager()
            .getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // FLAG_IMMUTABLE is required for PendingIntents from API 31. FLAG_UPDATE_CURRENT
            // refreshes an existing one with request code 0.
            b.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_IMMUTABLE
                    | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return b.build();
    }

    /** Swiping the app out of recents stops the service. */
    @Override
    public void onTaskRemoved(Intent intent) {
        stopSelf();
    }

    /** Runs when the away time is over: counts it and stops the service. */
    private final Runnable timeUp = new Runnable() {
        public void run() {
            timeUps++;
            stopSelf();
        }
    };

    @Override
    public void onDestroy() {
        // Drops a pending timer so it cannot call stopSelf on a destroyed service.
        MAIN.removeCallbacks(timeUp);
        // Clears instance only while it still points at this service, so a newer instance is not
        // cleared.
        if (instance == this) {
            instance = null;
        }
        running = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
