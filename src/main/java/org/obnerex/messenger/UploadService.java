/*
 * Keeps the process running while UploadHold.wanted is set, by holding a foreground service with
 * an ongoing low-importance notification and a partial wake lock. The static `current` lets the
 * plugin refresh or finish the running instance. The wake lock and a main-thread timer both end
 * after LIMIT_MS, and each start renews them.
 */
package org.obnerex.messenger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

public class UploadService extends Service
{
  static UploadService current;
  /**
   * ID is both the notification id and the PendingIntent request code.
   */
  private static final String CHANNEL="uploads"; private static final int ID=543;
  // Upper bound for the wake lock and the service in case they are never released.
  private static final long LIMIT_MS=30L*60*1000;
  /**
   * Timer that calls finish once LIMIT_MS passes with no new start.
   */
  private final Handler handler=new Handler(Looper.getMainLooper()); private final Runnable expire=this::finish;
  private PowerManager.WakeLock lock;

  @Override public IBinder onBind(Intent intent)
  {
    return null;
  }

  private Notification card()
  {
    // Channels exist only from API 26; creating an existing channel again does no harm.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
    {
      NotificationChannel channel=new NotificationChannel(CHANNEL,getString(R.string.upload_channel),NotificationManager.IMPORTANCE_LOW);
      channel.setSound(null,null); channel.setShowBadge(false);
      getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
    // SINGLE_TOP reuses the open activity; FLAG_IMMUTABLE is required on API 31 and later.
    PendingIntent open=PendingIntent.getActivity(this,ID,new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder note=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O ? new Notification.Builder(this,CHANNEL) : new Notification.Builder(this);
    // The title is read from UploadHold.downloading each time the card is built, so refresh shows
    // a changed kind.
    return note.setSmallIcon(R.drawable.ic_stat_duoliao).setContentTitle(getString(UploadHold.downloading?R.string.download_title:R.string.upload_title))
      .setContentIntent(open).setOnlyAlertOnce(true).setOngoing(true).setProgress(0,0,true)
      .setVisibility(Notification.VISIBILITY_PRIVATE).setCategory(Notification.CATEGORY_PROGRESS).build();
  }

  void refresh()
  { getSystemService(NotificationManager.class).notify(ID,card()); }

  @Override public int onStartCommand(Intent intent,int flags,int started)
  {
    // If the foreground start is refused, give up without taking the lock.
    try { ServiceCompat.startForeground(this,ID,card(),Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0); }
    catch (RuntimeException e) { UploadHold.wanted=false; stopSelf(); return START_NOT_STICKY; }
    // startForeground comes first because a service started with startForegroundService must call
    // it promptly, even if the hold was released while starting.
    if (!UploadHold.wanted) { current=this; finish(); return START_NOT_STICKY; }
    current=this;
    // Not reference counted, so each start's acquire renews the timeout and one release frees it.
    if (lock==null)
    { lock=((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"duoliao:upload"); lock.setReferenceCounted(false); }
    // Each start renews both the wake lock and the expiry timer for another LIMIT_MS.
    lock.acquire(LIMIT_MS); handler.removeCallbacks(expire); handler.postDelayed(expire,LIMIT_MS);
    return START_NOT_STICKY;
  }

  void finish()
  {
    // Cleared only if this is the registered instance.
    if (current==this) current=null; handler.removeCallbacks(expire);
    if (lock!=null && lock.isHeld()) lock.release();
    stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
  }

  // Android can enforce its own deadline; release the lock and notification there too.
  @Override public void onTimeout(int startId,int fgsType)
  { finish(); }

  /**
   * Called when the user removes the app's task.
   */
  @Override public void onTaskRemoved(Intent rootIntent)
  { finish(); }

  @Override public void onDestroy()
  {
    // Repeats finish's cleanup when the system stops the service without finish.
    if (current==this) current=null; handler.removeCallbacks(expire);
    if (lock!=null && lock.isHeld()) lock.release(); super.onDestroy();
  }
}
