/*
 * Keeps the process in the foreground with an ongoing low-priority notification while the screen
 * is shared, and declares the media-projection type on Android Q and later. A static flag becomes
 * true once startForeground returns; ScreenSharePlugin clears it, starts the service and polls it
 * before capturing. onCreate and onDestroy also clear it. Tapping the notification brings
 * MainActivity forward.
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

public class ScreenShareService extends Service {
  private static final String CHANNEL_ID = "cannibals_screen_share";
  private static final int NOTIFICATION_ID = 2002;
  /**
   * Volatile because the plugin's polling reads it from another thread.
   */
  private static volatile boolean foregroundReady = false;

  public static boolean isForegroundReady() {
    return foregroundReady;
  }

  public static void resetForegroundReady() {
    foregroundReady = false;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    foregroundReady = false;
    createNotificationChannel();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = createNotification();
    // Below Q the type stays 0.
    int foregroundServiceType = 0;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION;
    }

    ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, foregroundServiceType);
    // Set only after startForeground returns, which is the point the plugin waits for.
    foregroundReady = true;
    // If the system kills the service, it does not recreate it.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }

  private Notification createNotification() {
    Intent openIntent = new Intent(this, MainActivity.class);
    // These flags reuse a running MainActivity instead of stacking a new one. FLAG_IMMUTABLE is
    // required for PendingIntents on newer Android versions.
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    PendingIntent contentIntent = PendingIntent.getActivity(
      this,
      0,
      openIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    return new NotificationCompat.Builder(this, CHANNEL_ID)
      .setContentTitle("Cannibal's Arena")
      .setContentText("Compartiendo pantalla")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentIntent(contentIntent)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .build();
  }

  private void createNotificationChannel() {
    // Notification channels exist only from Android O.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    NotificationChannel channel = new NotificationChannel(
      CHANNEL_ID,
      "Compartir pantalla",
      NotificationManager.IMPORTANCE_LOW
    );
    channel.setDescription("Transmisión de pantalla de Cannibal's Arena");
    channel.setShowBadge(false);

    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager != null) {
      manager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onDestroy() {
    foregroundReady = false;
    // Removes the ongoing notification as the service ends.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    super.onDestroy();
  }
}
