/*
 * Keeps a voice call running as a foreground service of microphone type. onCreate makes the
 * notification channel, each start command enters the foreground with an ongoing notification
 * whose tap reopens MainActivity, and onDestroy leaves the foreground and removes that
 * notification. It cannot be bound, so it lives only between start and stop requests.
 */
package com.zalvatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

public class VoiceCallService extends Service {
  private static final String CHANNEL_ID = "cannibals_voice_call";
  private static final int NOTIFICATION_ID = 2001;

  @Override
  public void onCreate() {
    super.onCreate();
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    int foregroundServiceType = 0;
    // The microphone type exists only from R onward.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
    }

    ServiceCompat.startForeground(this, NOTIFICATION_ID, createNotification(), foregroundServiceType);
    // If the system kills the process, the service is not recreated, so a call does not come back
    // without a new start.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding always gives null; only start requests reach this service.
    return null;
  }

  private Notification createNotification() {
    Intent openIntent = new Intent(this, MainActivity.class);
    // Together these flags bring an existing MainActivity forward instead of stacking a second one
    // on top.
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // FLAG_IMMUTABLE is required for PendingIntents from Android 12 onward; UPDATE_CURRENT
    // refreshes an existing one with request code 0.
    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Cannibal's Arena")
      .setContentText("Llamada de voz activa")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void createNotificationChannel() {
    // Channels exist only from O; below it, NotificationCompat ignores the channel id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Llamada de voz",
      NotificationManager.IMPORTANCE_LOW
    );
    NotificationManager manager = getSystemService(NotificationManager.class);
    // getSystemService may return null, and then no channel is made.
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    // STOP_FOREGROUND_REMOVE also removes the notification, so it does not outlive the call.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
