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

  /** What the last line printed, with ' for ". */
  String run(String... lines) throws Exception {
    String out = "";
    for (String line : lines) out = app.run(line.replace('\'', '"'));
    return out.replace('"', '\'');
  }

  String cursor() {
    return app.app.getSharedPreferences("mc_notify_poll", 0).getString("lastSeenAt", "");
  }

  @Test
  public void launchesWithTapAndStagesUpdate() throws Exception {
    String up = app.launch(new Intent(app.app, MainActivity.class).putExtra("mc_notif_id", "evt-1234"));
    assertTrue(up.contains("LiveUpdate, NotifyPoll, PushNotifications, SecureSession, WebView], serving public"));
    assertEquals(0xff050b18, app.activity.get().getWindow().getNavigationBarColor());
    assertTrue(run("NotifyPoll.takePendingTap").contains("evt-1234"));
    assertTrue(run("NotifyPoll.takePendingTap").contains("'id':''"));
    assertTrue(run("NotifyPoll.openNotificationSettings").contains("activity: android.settings"));
    assertTrue(run("SecureSession.set {'key':'k','value':'v1'}", "SecureSession.get {'key':'k'}").contains("v1"));
    assertTrue(run("relaunch").contains("live-update/197\n"));
  }

  @Test
  public void sessionRules() throws Exception {
    app.launch(null);
    assertTrue(run(SESSION.replace(USER, "0")).contains("invalid account"));
    assertTrue(run(SESSION.replace("fitpair", "evil")).contains("invalid session"));
    CookieManager.getInstance().setCookie("https://fitpair.example", "__Host-fit_session=a%20b");
    run(SESSION.replace("'t'", "''"), "NotifyPoll.setLastSeen {'at':'3'}", "NotifyPoll.setLastSeen {'at':'2'}");
    assertEquals("a b", SessionVault.get(app.app, "mc_notify_poll", "token"));
    assertEquals("3", cursor());
    assertTrue(run("NotifyPoll.clearSession", "NotifyPoll.serviceState").contains("'sessionStored':false"));
  }

  @Test
  public void pollDeliversOwnEventsOnceUntilTokenIsRefused() throws Exception {
    app.launch(null);
    run(SESSION, "background", EVENT, EVENT.replace(USER, "x"));
    assertEquals("notification: " + NotificationPreview.title("") + " | "
        + NotificationPreview.body("workout_x") + "\n", run("wait 15"));
    assertEquals("", run("wait 15"));
    assertTrue(run("tap", "NotifyPoll.takePendingTap").contains("evt-0001"));
    String cursor = cursor();
    run(SESSION.replace("'t'", "'old'"), "background", EVENT);
    assertTrue(run("wait 15", "NotifyPoll.serviceState").contains("'lastPollError':'HTTP 401'"));
    assertEquals(cursor, cursor());
  }

  @Test
  public void serviceRunsWhileOptedIn() throws Exception {
    app.launch(null);
    assertFalse(run("NotifyPoll.setServiceEnabled").contains("started"));
    assertTrue(run(SESSION, "NotifyPoll.setServiceEnabled").contains("service started"));
    assertTrue(run("background", EVENT, "wait 1").contains("notification: "));
    assertTrue(run("NotifyPoll.setServiceEnabled {'enabled':false}").contains("service stopped"));
  }
}
