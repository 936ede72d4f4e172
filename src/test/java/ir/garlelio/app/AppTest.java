package ir.garlelio.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.webkit.CookieManager;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jobs through the launcher, with the stub origin offering web bundle 197. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final String USER = "0a1b2c3d-0000-4000-8000-000000000001";
  static final String SESSION = "NotifyPoll.setSession {'userId':'" + USER + "','origin':'https://fitpair.example','token':'tok'}";
  static final String EVENT = "post {'id':'evt-00000001','audience':'" + USER + "','type':' Workout_X '}";
  static Process origin;
  final Launcher app = new Launcher();

  @BeforeClass
  public static void startOrigin() throws Exception {
    Path web = Files.createTempDirectory("web");
    Files.writeString(web.resolve("index.html"), "197");
    origin = new ProcessBuilder("python3", "stubs/origin.py", "tok", web + "", "197").start();
    origin.getInputStream().read();
  }

  @AfterClass
  public static void stopOrigin() {
    origin.destroy();
  }

  /** What the last line printed. */
  String run(String... lines) throws Exception {
    String out = "";
    for (String line : lines) out = app.run(line.replace('\'', '"'));
    return out;
  }

  String stored(String store) {
    return app.app.getSharedPreferences(store, 0).getAll().toString();
  }

  @Test
  public void launchTapAndSecureSession() throws Exception {
    String up = app.launch(new Intent(app.app, MainActivity.class).putExtra("mc_notif_id", "evt-12345678"));
    assertTrue(up.contains("LiveUpdate, NotifyPoll, PushNotifications, SecureSession"));
    assertEquals(0xff050b18, app.activity.get().getWindow().getNavigationBarColor());
    assertTrue(run("NotifyPoll.takePendingTap").contains("evt-12345678"));
    assertTrue(run("NotifyPoll.takePendingTap").contains("\"id\":\"\""));
    assertTrue(run("NotifyPoll.requestBatteryExemption").contains("activity: android.settings"));
    assertTrue(run("SecureSession.set {'key':'k','value':'s3cret'}", "SecureSession.get {'key':'k'}").contains("s3cret"));
    assertFalse(stored("mc_secure_session").contains("s3cret"));
    run("background");
    assertFalse(NotifyPollWorker.appVisible);
  }

  @Test
  public void sessionIsCheckedSealedMovedAndCleared() throws Exception {
    app.launch(null);
    assertTrue(run(SESSION.replace(USER, "0a1b")).contains("invalid account"));
    assertTrue(run(SESSION.replace("fitpair", "evil")).contains("invalid session"));
    CookieManager.getInstance().setCookie("https://fitpair.example", "__Host-fit_session=a%20b");
    assertTrue(run(SESSION.replace("'tok'", "''")).contains("\"success\":true"));
    assertEquals("a b", SessionVault.get(app.app, "mc_notify_poll", "token"));
    run("NotifyPoll.setLastSeen {'at':'2999'}", "NotifyPoll.setLastSeen {'at':'2000'}");
    assertTrue(stored("mc_notify_poll").contains("lastSeenAt=2999"));
    assertFalse(stored("mc_notify_poll").contains("a b"));
    assertTrue(run("NotifyPoll.clearSession", "NotifyPoll.serviceState").contains("\"sessionStored\":false"));
  }

  @Test
  public void pollPostsOwnedEventsOnce() throws Exception {
    app.launch(null);
    run(SESSION, "background", EVENT, EVENT.replace(USER, "other"));
    assertEquals("notification: " + NotificationPreview.title("") + " | "
        + NotificationPreview.body("workout_x") + "\n", run("wait 15"));
    assertEquals("", run("wait 15"));
    assertTrue(run("tap", "NotifyPoll.takePendingTap").contains("evt-00000001"));
  }

  @Test
  public void rejectedTokenKeepsCursor() throws Exception {
    app.launch(null);
    run(SESSION.replace("'tok'", "'old'"));
    String cursor = app.app.getSharedPreferences("mc_notify_poll", 0).getString("lastSeenAt", "");
    assertTrue(run("background", "wait 15", "NotifyPoll.serviceState").contains("\"lastPollError\":\"HTTP 401\""));
    assertTrue(stored("mc_notify_poll").contains("lastSeenAt=" + cursor));
  }

  @Test
  public void serviceRunsWhileOptedInWithSession() throws Exception {
    app.launch(null);
    assertFalse(run("NotifyPoll.setServiceEnabled").contains("service started"));
    assertTrue(run(SESSION, "NotifyPoll.setServiceEnabled").contains("service started"));
    assertTrue(run("background", EVENT, "wait 1").contains("notification: "));
    run("NotifyPoll.setServiceEnabled {'enabled':false}");
    assertFalse(NotifyService.running);
  }

  @Test
  public void newerWebBundleIsServedAfterRelaunch() throws Exception {
    assertTrue(app.launch(null).contains("serving public"));
    assertTrue(run("relaunch").contains("live-update/197\n"));
  }
}
