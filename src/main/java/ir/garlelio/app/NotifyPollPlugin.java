/*
 * Lets the WebView hand a validated account session to native code, which keeps the token in
 * SessionVault and the origin, user id and last-seen cursor in private preferences. It then
 * schedules a 15-minute, network-bound WorkManager job and starts NotifyService. Account switches
 * and clearSession run under the worker's DELIVERY_LOCK, wiping preferences and posted
 * notifications so that a wipe does not interleave with a delivery. Notification taps reach the
 * page through a static pending id that the activity fills and takePendingTap drains once. The
 * remaining methods report or toggle service state and open system settings screens.
 */
package ir.garlelio.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.TimeUnit;

/**
 * Capacitor bridge between the authenticated WebView and the native inbox
 * poller. Stores the account's session for background polling and clears
 * it on logout.
 */
@CapacitorPlugin(name = "NotifyPoll")
public class NotifyPollPlugin extends Plugin {
  static final String EXTRA_TAP_ID = "mc_notif_id";
  // The most recent tap is held until the WebView asks for it.
  private static String pendingTapId = "";

  static void rememberTap(Intent intent) {
    if (intent == null) return;
    // Always drop the extra, even when the id is rejected, so the tap is not delivered twice.
    String id = intent.getStringExtra(EXTRA_TAP_ID);
    // Only ids of 8 to 64 letters, digits or hyphens are kept; a newer valid tap overwrites an
    // earlier one that was not yet taken.
    if (id != null && id.matches("[A-Za-z0-9-]{8,64}")) pendingTapId = id;
    intent.removeExtra(EXTRA_TAP_ID);
  }

  @PluginMethod
  public void takePendingTap(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("id", pendingTapId);
    // Reset after reading so each tap is handed out once; a later call returns an empty id.
    pendingTapId = "";
    call.resolve(ret);
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences("mc_notify_poll", android.content.Context.MODE_PRIVATE);
  }

  static boolean trustedOrigin(String origin) {
    try {
      URL u = new URL(origin);
      String host = u.getHost().toLowerCase();
      return "https".equals(u.getProtocol())
          && u.getUserInfo() == null
          && u.getPort() == -1
          && (host.equals("fitpair.example") || host.equals("ir.fitpair.example")
              || host.equals("www.fitpair.example"))
          && (u.getPath().isEmpty() || u.getPath().equals("/"))
          && u.getQuery() == null;
    } catch (Exception ex) {
      return false;
    }
  }

  @PluginMethod
  public void setSession(PluginCall call) {
    String token = call.getString("token", "");
    String origin = call.getString("origin", "");
    String userId = call.getString("userId", "");
    // The account check runs first, so a malformed id reports "invalid account" even if the origin
    // is also bad. The id must be 36 hex digits or hyphens.
    if (userId == null || !userId.matches("[0-9a-fA-F-]{36}")) {
      call.reject("invalid account");
      return;
    }
    if (origin == null || !trustedOrigin(origin)) {
      call.reject("invalid session");
      return;
    }
    // Without a supplied token, read the session cookie; __Host-fit_session wins over fit_session.
    if (token == null || token.isEmpty()) {
      String cookie = CookieManager.getInstance().getCookie(origin);
      if (cookie != null) {
        for (String part : cookie.split(";")) {
          String item = part.trim();
          // Each matching cookie resets the token. A plain fit_session is kept unless a __Host-
          // cookie appears, so "fit_session=a; __Host-fit_session=b" yields "b". A decode failure
          // leaves an empty token.
          if (!item.startsWith("__Host-fit_session=") && !item.startsWith("fit_session=")) continue;
          token = "";
          try {
            token = URLDecoder.decode(
                item.substring(item.indexOf('=') + 1), "UTF-8");
          } catch (Exception ignored) {
          }
          if (item.startsWith("__Host-fit_session=")) break;
        }
      }
    }
    // The token must be 1 to 1024 characters, whether it was passed in or read from a cookie.
    if (token == null || token.isEmpty() || token.length() > 1024) {
      call.reject("invalid session");
      return;
    }
    synchronized (NotifyPollWorker.DELIVERY_LOCK) {
      String previousUser = prefs().getString("userId", "");
      boolean sameUser = userId.equals(previousUser);
      if (!sameUser) {
        // commit() clears the old account synchronously before the new values are written, and it
        // drops every key, including the opt-in and poll status.
        prefs().edit().clear().commit();
        NotificationManagerCompat.from(getContext()).cancelAll();
      }
      try {
        SessionVault.set(getContext(), "mc_notify_poll", "token", token);
      } catch (Exception ex) {
        call.reject("Secure session persistence failed");
        return;
      }
      SharedPreferences.Editor editor = prefs().edit()
          .putString("origin", origin.replaceAll("/+$", ""))
          .putString("userId", userId);
      // A new account starts its cursor at now.
      if (!sameUser) {
        editor.putString("lastSeenAt", NotificationCursor.at(System.currentTimeMillis()));
      }
      editor.apply();
    }
    NotifyPollWorker.ensureChannel(getContext());
    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
        NotifyPollWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build())
        .build();
    // KEEP leaves an already scheduled job untouched, so repeated sign-ins do not restart its
    // 15-minute period.
    WorkManager.getInstance(getContext()).enqueueUniquePeriodicWork(
        "mc-notify-poll", ExistingPeriodicWorkPolicy.KEEP, req);
    NotifyService.start(getContext());
    call.resolve();
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    // The same lock as setSession makes the wipe atomic with respect to the worker's deliveries.
    synchronized (NotifyPollWorker.DELIVERY_LOCK) {
      prefs().edit().clear().commit();
      NotificationManagerCompat.from(getContext()).cancelAll();
    }
    NotifyService.stop(getContext());
    WorkManager.getInstance(getContext()).cancelUniqueWork("mc-notify-poll");
    call.resolve();
  }

  @PluginMethod
  public void setServiceEnabled(PluginCall call) {
    // Only an explicit false disables the service; a missing or null value counts as enabled.
    boolean enabled = !Boolean.FALSE.equals(call.getBoolean("enabled", true));
    prefs().edit().putBoolean("continuous_poll_opt_in_v1", enabled).apply();
    if (enabled) NotifyService.start(getContext());
    else NotifyService.stop(getContext());
    call.resolve();
  }

  @PluginMethod
  public void serviceState(PluginCall call) {
    PowerManager pm = (PowerManager) getContext().getSystemService(android.content.Context.POWER_SERVICE);
    JSObject ret = new JSObject();
    // Reads false when never set, although setServiceEnabled treats a missing argument as true.
    ret.put("enabled", prefs().getBoolean("continuous_poll_opt_in_v1", false));
    ret.put("continuousPollingOptIn", true);
    ret.put("batteryExempt", pm != null
        && pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
    ret.put("sessionStored", !SessionVault.get(getContext(), "mc_notify_poll", "token").isEmpty());
    ret.put("serviceRunning", NotifyService.running);
    ret.put("notificationsEnabled", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    NotificationManager nm = getContext().getSystemService(NotificationManager.class);
    NotificationChannel muscleChannel = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null ? nm.getNotificationChannel("mc_updates") : null;
    // Counts as enabled when the channel does not exist or the system is older than Android O, and
    // is false only when the channel is blocked.
    ret.put("updatesChannelEnabled", muscleChannel == null || muscleChannel.getImportance() != NotificationManager.IMPORTANCE_NONE);
    ret.put("firebaseConfigured", BuildConfig.HAS_FIREBASE_CLIENT);
    ret.put("dataPushSupported", true);
    ret.put("lastPollSuccess", prefs().getLong("lastPollSuccess", 0));
    ret.put("lastPollError", prefs().getString("lastPollError", ""));
    call.resolve(ret);
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    // From Android O on, this opens the "mc_updates" channel page; older systems get the app
    // details screen. NEW_TASK lets the start work from a non-Activity context.
    Intent intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        : Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
      intent.putExtra(Settings.EXTRA_CHANNEL_ID, "mc_updates");
    } else {
      intent.setData(Uri.parse("package:" + getContext().getPackageName()));
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception ex) {
      call.reject("Notification settings unavailable");
    }
  }

  @PluginMethod
  public void requestBatteryExemption(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + getContext().getPackageName()));
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      getContext().startActivity(intent);
    } catch (Exception ex) {
      try {
        // If the direct exemption prompt cannot be started, the general optimisation list is tried
        // instead.
        getContext().startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception ignored) {
      }
    }
    // Resolves even if neither screen opened, so the caller cannot tell whether a screen was
    // shown.
    call.resolve();
  }

  /** Advances the stored last-seen cursor. */
  @PluginMethod
  public void setLastSeen(PluginCall call) {
    String value = call.getString("at", "");
    // Only move the cursor forward.
    if (value != null && value.compareTo(prefs().getString("lastSeenAt", "")) > 0) {
      prefs().edit().putString("lastSeenAt", value).apply();
    }
    JSObject ret = new JSObject();
    ret.put("ok", true);
    call.resolve(ret);
  }
}
