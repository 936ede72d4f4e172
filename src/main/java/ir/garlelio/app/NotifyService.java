/*
 * Runs a foreground service that calls NotifyPollWorker.poll on a fresh thread every minute while
 * the stored user has opted in. start reads the opt-in and either starts the service or stops it.
 * onCreate shows the ongoing notification and schedules the first tick a minute later. Each tick
 * then schedules the next on the main looper until onDestroy removes them and clears running.
 */
package ir.garlelio.app;

import android.app.Service;
import android.content.*;
import android.os.*;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

/** Polls the inbox each minute in the foreground while the user opted in. */
public class NotifyService extends Service {
  static volatile boolean running;
  private final Handler handler = new Handler(Looper.getMainLooper());

  private void tick() {
    // Runs on a separate thread because poll does network I/O, which Android rejects on the main
    // thread.
    new Thread(() -> NotifyPollWorker.poll(this)).start();
    handler.postDelayed(this::tick, 60_000);
  }

  static void start(Context ctx) {
    SharedPreferences prefs = ctx.getSharedPreferences("mc_notify_poll", Context.MODE_PRIVATE);
    // The opt-in is read as serviceState reads it.
    if (NotificationDeliveryPolicy.continuousPolling(prefs.getString("userId", ""),
        prefs.getBoolean("continuous_poll_opt_in_v1", false))) {
      ContextCompat.startForegroundService(ctx, new Intent(ctx, NotifyService.class));
    } else {
      stop(ctx);
    }
  }

  static void stop(Context ctx) {
    ctx.stopService(new Intent(ctx, NotifyService.class));
  }

  @Override
  public void onCreate() {
    running = true;
    startForeground(1, new NotificationCompat.Builder(this, "mc_updates")
        .setSmallIcon(android.R.drawable.stat_notify_sync).setContentTitle(NotificationPreview.title(""))
        .setOngoing(true).build());
    handler.postDelayed(this::tick, 60_000);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    running = false;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
