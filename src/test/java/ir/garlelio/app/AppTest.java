package ir.garlelio.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.CookieManager;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs through the launcher, with the stub origin offering stubs/web as bundle 197. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final String USER = "0".repeat(36);
  static final String SESSION = "NotifyPoll.setSession {'userId':'" + USER + "','origin':'https://fitpair.example','token':'t'}";
  static final String EVENT = "post {'id':'evt-0001','audience':'" + USER + "','type':' Workout_X '}";
  final Launcher app = new Launcher();

  @BeforeClass
  public static void startOrigin() throws Exception {
    Process origin = new ProcessBuilder("python3", "stubs/origin.py", "t", "stubs/web", "197").start();
    Runtime.getRuntime().addShutdownHook(new Thread(origin::destroy));
    origin.getInputStream().read();
  }

  /** Runs the lines (' for ") and returns what the last one printed. */
  String run(String... lines) throws Exception {
    String out = "";
    for (String line : lines) out = app.run(line.replace('\'', '"'));
    return out.replace('"', '\'');
  }

  void expect(String part, String... lines) throws Exception {
    String out = run(lines);
    assertTrue(out, out.contains(part));
  }

  String cursor() {
    return app.app.getSharedPreferences("mc_notify_poll", 0).getString("lastSeenAt", "");
  }

  @Test
  public void launchesWithTapAndStagesUpdate() throws Exception {
    String up = app.launch(new Intent(app.app, MainActivity.class).putExtra("mc_notif_id", "evt-1234"));
    assertTrue(up.contains("LiveUpdate, NotifyPoll, PushNotifications, SecureSession, WebView], serving public"));
    assertEquals(0xff050b18, app.activity.get().getWindow().getNavigationBarColor());
    expect("evt-1234", "NotifyPoll.takePendingTap");
    expect("'id':''", "NotifyPoll.takePendingTap");
    expect("activity: android.settings", "NotifyPoll.openNotificationSettings");
    expect("v1", "SecureSession.set {'key':'k','value':'v1'}", "SecureSession.get {'key':'k'}");
    expect("live-update/197\n", "relaunch");
  }

  @Test
  public void sessionRules() throws Exception {
    app.launch(null);
    expect("invalid account", SESSION.replace(USER, "0"));
    expect("invalid session", SESSION.replace("fitpair", "evil"));
    CookieManager.getInstance().setCookie("https://fitpair.example", "__Host-fit_session=a%20b");
    run(SESSION.replace("'t'", "''"), "NotifyPoll.setLastSeen {'at':'3'}", "NotifyPoll.setLastSeen {'at':'2'}");
    assertEquals("a b", SessionVault.get(app.app, "mc_notify_poll", "token"));
    assertEquals("3", cursor());
    expect("'sessionStored':false", "NotifyPoll.clearSession", "NotifyPoll.serviceState");
  }

  @Test
  public void pollDeliversOwnEventsOnceUntilTokenIsRefused() throws Exception {
    app.launch(null);
    run(SESSION, "background", EVENT, EVENT.replace(USER, "x"));
    assertEquals("notification: " + NotificationPreview.title("") + " | "
        + NotificationPreview.body("workout_x") + "\n", run("wait 15"));
    assertEquals("", run("wait 15"));
    expect("evt-0001", "tap", "NotifyPoll.takePendingTap");
    String cursor = cursor();
    expect("'lastPollError':'HTTP 401'", SESSION.replace("'t'", "'old'"), "background", EVENT, "wait 15",
        "NotifyPoll.serviceState");
    assertEquals(cursor, cursor());
  }

  @Test
  public void serviceRunsWhileOptedIn() throws Exception {
    app.launch(null);
    assertFalse(run("NotifyPoll.setServiceEnabled").contains("started"));
    expect("service started", SESSION, "NotifyPoll.setServiceEnabled");
    expect("notification: ", "background", EVENT, "wait 1");
    expect("service stopped", "NotifyPoll.setServiceEnabled {'enabled':false}");
  }
}
