package com.quarinex.scanner.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import androidx.core.app.NotificationCompat;

import com.quarinex.horsescanner.R;
import com.quarinex.scanner.MainApp;

import usage.UsageCounter;

/**
 * A service that runs its background work in the foreground, with a notification, and reports to the app by
 * broadcasts. Bound clients count as users (UsageCounter) for as long as they stay bound.
 */
public abstract class ForegroundService extends Service {

    private static final String CHANNEL_ID = "fcm_default_channel";

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()));

    protected abstract int getNotificationId();

    protected abstract String getNotificationTitle();

    protected abstract Intent getNotificationIntent();

    protected abstract String getNotificationText();

    protected void startBackgroundWork() {
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_videocam_primary_24dp)
                .setContentTitle(getNotificationTitle())
                .setContentText(getNotificationText())
                .setContentIntent(PendingIntent.getActivity(this, 0, getNotificationIntent(), flags))
                .setOngoing(true)
                .build();
        startForeground(getNotificationId(), notification);
    }

    protected void stopBackgroundWork() {
        stopForeground(true);
    }

    /** Sends the action to the app's own receivers; local = in this process only (LocalBroadcastManager). */
    protected void broadcast(String action, Bundle extras, boolean local) {
        Intent intent = new Intent(action).setPackage(getPackageName());
        if (extras != null) intent.putExtras(extras);
        if (local) {
            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            sendBroadcast(intent);
        }
    }

    protected void sendBroadcast(String action) {
        broadcast(action, null, false);
    }

    /** @return false if the service could not be started (e.g. the app is not allowed to start services now). */
    protected static boolean startServiceWithAction(Class<?> serviceClass, String action, Bundle extras) {
        Context context = MainApp.getAppContext();
        Intent intent = new Intent(context, serviceClass).setAction(action);
        if (extras != null) intent.putExtras(extras);
        try {
            ComponentName started = context.startService(intent);
            return started != null;
        } catch (IllegalStateException | SecurityException e) {
            return false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        UsageCounter.getInstance().increment();
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        UsageCounter.getInstance().decrement();
        return false;
    }
}
