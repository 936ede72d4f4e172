/*
 * Drives the whole app through Launcher's text commands against a local python origin started with
 * token "t". It covers a launch with a tap extra, the page's plugin calls, session storage, the
 * foreground service, background polling, notification taps, an auth failure and a live-update
 * relaunch. Each step checks the last reply or reads the preferences directly.
 */
package ir.garlelio.app;

import static org.junit.Assert.*;

import android.content.*;
import android.webkit.CookieManager;
import org.junit.Test;

/** Every job through the launcher, against the stub origin. */
public class AppTest extends Launcher {
  static final String USER = "0".repeat(36);
  static final String SESSION = "NotifyPoll.setSession {'userId':'" + USER + "','origin':'https://fitpair.example','token':'t'}";
  static final String EVENT = "post {'id':'evt-0001','audience':'" + USER + "','type':' Workout_X '}";
  final SharedPreferences poll = app.getSharedPreferences("mc_notify_poll", 0);

  /** Runs the lines (' for "); the last one must print {@code part}. */
  void expect(String part, String... lines) throws Exception {
    String out = "";
    // Only the last line's output is kept; earlier lines just set up state. Quotes are swapped
    // both ways so options can use single quotes inside Java strings.
    for (String line : lines) out = run(line.replace('\'', '"')).replace('"', '\'');
    assertTrue(out, out.contains(part));
  }

  /** Launches with a tap in the intent, then uses each job. */
  @Override
  @Test
  public void start() throws Exception {
    Process origin = new ProcessBuilder("python3", "stubs/origin.py", "t", "src/main/assets/public", "197").start();
    try {
      // Waits for the origin's first output byte before sending any request.
      origin.getInputStream().read();
      assertTrue(launch(new Intent(app, MainActivity.class).putExtra("mc_notif_id", "evt-1234"))
          .contains("LiveUpdate, NotifyPoll, PushNotifications, SecureSession, WebView], serving public"));
      assertEquals(0xff050b18, activity.get().getWindow().getNavigationBarColor());
      expect("evt-1234", "NotifyPoll.takePendingTap");
      // A tap is handed out only once, so the second take returns an empty id.
      expect("'id':''", "NotifyPoll.takePendingTap");
      expect("'success':true", "NotifyPoll.openNotificationSettings");
      expect("v1", "SecureSession.set {'key':'k','value':'v1'}", "SecureSession.get {'key':'k'}");

      CookieManager.getInstance().setCookie("https://fitpair.example", "__Host-fit_session=a%20b");
      // The session's token is empty, yet the token stored below is the cookie's decoded value.
      // The later, lower setLastSeen of 2 must not move the cursor back from 3.
      expect("'success':true", SESSION.replace("'t'", "''"), "NotifyPoll.setLastSeen {'at':'3'}",
          "NotifyPoll.setLastSeen {'at':'2'}");
      assertEquals("a b", SessionVault.get(app, "mc_notify_poll", "token"));
      // The token appears in the preference file only in encrypted form.
      assertFalse(poll.getAll().toString().contains("a b"));
      assertEquals("3", poll.getString("lastSeenAt", ""));
      expect("'sessionStored':false", "NotifyPoll.clearSession", "NotifyPoll.serviceState");

      expect("'serviceRunning':false", "NotifyPoll.setServiceEnabled", "NotifyPoll.serviceState");
      expect("'serviceRunning':true", SESSION, "NotifyPoll.setServiceEnabled", "NotifyPoll.serviceState");
      expect("notification: ", "background", EVENT, "wait 1");
      expect("'serviceRunning':false", "NotifyPoll.setServiceEnabled {'enabled':false}", "NotifyPoll.serviceState");

      // Posts evt-0002 for this user and a copy whose audience is "x"; only the first may notify
      // after the next 15 minutes.
      expect("", EVENT.replace("1'", "2'"), EVENT.replace(USER, "x"));
      // The type " Workout_X " reaches the body trimmed and lower-cased.
      assertEquals("notification: " + NotificationPreview.title("") + " | " + NotificationPreview.body("workout_x")
          + "\n", run("wait 15"));
      // A second wait posts nothing, because the cursor is already past both events.
      assertEquals("", run("wait 15"));
      expect("evt-0002", "tap", "NotifyPoll.takePendingTap");
      String cursor = poll.getString("lastSeenAt", "");
      // With the stale token the origin answers 401. serviceState reports it, and the cursor stays
      // where it was.
      expect("'HTTP 401'", SESSION.replace("'t'", "'old'"), "background", EVENT, "wait 15", "NotifyPoll.serviceState");
      assertEquals(cursor, poll.getString("lastSeenAt", ""));

      expect("live-update/197\n", "relaunch");
    } finally {
      origin.destroy();
    }
  }
}
