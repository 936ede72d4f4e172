/*
 * Fetches the account's notification events newer than a stored cursor and posts one notification
 * for each event the delivery policy assigns to the stored user. poll is shared by the WorkManager
 * job and NotifyService's minute ticks. DELIVERY_LOCK makes those runs take turns over the same
 * preferences, and appVisible skips polling while the page is shown. fetch and text also serve
 * LiveUpdatePlugin's downloads. The lastSeenAt cursor is written only after a whole batch
 * succeeds; any failure keeps it and records lastPollError instead.
 */
package ir.garlelio.app;

import android.app.*;
import android.content.*;
import android.os.Build;

import androidx.core.app.*;
import androidx.work.*;

import org.json.*;

import java.io.*;
import java.net.*;
import java.util.*;

/** Posts the account's new inbox events as generic notifications. */
public class NotifyPollWorker extends Worker {
  static volatile boolean appVisible;
  static final Object DELIVERY_LOCK = new Object();

  public NotifyPollWorker(Context context, WorkerParameters params) {
    super(context, params);
  }

  @Override
  public Result doWork() {
    // Always returns success, even when poll stored an error, so WorkManager never retries this
    // run.
    poll(getApplicationContext());
    return Result.success();
  }

  static void ensureChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    ctx.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        "mc_updates", NotificationPreview.title(""), NotificationManager.IMPORTANCE_DEFAULT));
  }

  static InputStream fetch(String url, String token) throws IOException {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestProperty("Authorization", "Bearer " + token);
    // Any status other than 200 throws "HTTP <code>", which poll stores as the error text, for
    // example "HTTP 401".
    if (c.getResponseCode() != 200) throw new IOException("HTTP " + c.getResponseCode());
    return c.getInputStream();
  }

  static String text(InputStream in) {
    try (Scanner s = new Scanner(in, "UTF-8")) {
      // The \A delimiter makes the whole stream one token; an empty body has no token, so next
      // throws.
      return s.useDelimiter("\\A").next();
    }
  }

  static void poll(Context ctx) {
    // While visible, the page shows events and moves the cursor itself.
    if (appVisible) return;
    SharedPreferences prefs = ctx.getSharedPreferences("mc_notify_poll", Context.MODE_PRIVATE);
    synchronized (DELIVERY_LOCK) {
      String userId = prefs.getString("userId", "");
      String token = SessionVault.get(ctx, "mc_notify_poll", "token");
      String newest = prefs.getString("lastSeenAt", "");
      // Without a stored token nothing is fetched and no poll state changes.
      if (token.isEmpty()) return;
      try {
        JSONArray events = new JSONObject(text(fetch(prefs.getString("origin", "")
            + "/api/notifications?since=" + URLEncoder.encode(newest, "UTF-8"), token)))
            .getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
          JSONObject event = events.getJSONObject(i);
          String id = event.optString("id");
          // Events this user doesn't own still advance the cursor below, so they are skipped for
          // good.
          if (NotificationDeliveryPolicy.owns(userId, event.optString("audience"), id)) {
            // The extra carries the event id so the app can pick up the tap. Using id.hashCode as
            // the request code gives each event its own PendingIntent; with one shared code, the
            // first event's extras would be reused.
            Intent tap = new Intent(ctx, MainActivity.class).putExtra(NotifyPollPlugin.EXTRA_TAP_ID, id);
            // Tagged with the event id: a repeated event replaces its notification.
            NotificationManagerCompat.from(ctx).notify(id, 0, new NotificationCompat.Builder(ctx, "mc_updates")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(NotificationPreview.title(event.optString("title")))
                .setContentText(NotificationPreview.body(
                    event.optString("type").trim().toLowerCase(Locale.ROOT)))
                .setContentIntent(PendingIntent.getActivity(ctx, id.hashCode(), tap,
                    PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true).build());
          }
          String at = event.optString("createdAt");
          // Plain string order is safe because the cursors are fixed-width UTC times. A missing
          // createdAt is "" and never moves the cursor.
          if (at.compareTo(newest) > 0) newest = at;
        }
        prefs.edit().putString("lastSeenAt", newest).remove("lastPollError")
            .putLong("lastPollSuccess", System.currentTimeMillis()).apply();
      } catch (Exception ex) {
        // Prefixing "" turns a null message into the text "null".
        prefs.edit().putString("lastPollError", "" + ex.getMessage()).apply();
      }
    }
  }
}
