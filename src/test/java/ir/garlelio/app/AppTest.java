package ir.garlelio.app;

import static org.junit.Assert.*;

import android.content.*;
import android.graphics.Color;
import android.webkit.CookieManager;
import java.io.*;
import java.nio.file.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Each job through the launcher, with the stub origin offering web bundle 197. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  static final String USER = "0a1b2c3d-0000-4000-8000-000000000001";
  static final String SESSION = "NotifyPoll.setSession {\"userId\":\"" + USER
      + "\",\"origin\":\"https://fitpair.example\",\"token\":\"tok\"}";
  static Process origin;
  final Launcher app = new Launcher();
  final Context ctx = RuntimeEnvironment.getApplication();
  final SharedPreferences poll = ctx.getSharedPreferences("mc_notify_poll", 0);

  @BeforeClass
  public static void startOrigin() throws Exception {
    Path web = Files.createTempDirectory("web");
    Files.writeString(web.resolve("index.html"), "197");
    origin = new ProcessBuilder("java", "stubs/OriginServer.java", "tok", web.toString(), "197").start();
    new BufferedReader(new InputStreamReader(origin.getInputStream())).readLine();
  }

  @AfterClass
  public static void stopOrigin() {
    origin.destroy();
  }

  @Test
  public void launchRegistersPluginsPaintsBarsAndTracksVisibility() throws Exception {
    assertTrue(app.launch(null).contains("LiveUpdate, NotifyPoll, PushNotifications, SecureSession"));
    MainActivity activity = app.activity.get();
    assertEquals(Color.parseColor("#050b18"), activity.getWindow().getNavigationBarColor());
    assertTrue(activity.getBridge().getWebView().getSettings().getDomStorageEnabled());
    app.run("background");
    assertFalse(NotifyPollWorker.appVisible);
    app.run("foreground");
    assertTrue(NotifyPollWorker.appVisible);
  }

  @Test
  public void tapFromLaunchIntentIsTakenOnce() throws Exception {
    app.launch(new Intent(ctx, MainActivity.class).putExtra("mc_notif_id", "evt-12345678"));
    assertTrue(app.run("NotifyPoll.takePendingTap").contains("\"id\":\"evt-12345678\""));
    assertTrue(app.run("NotifyPoll.takePendingTap").contains("\"id\":\"\""));
  }

  @Test
  public void setSessionChecksAccountAndOriginAndSealsCookieToken() throws Exception {
    app.launch(null);
    assertTrue(app.run(SESSION.replace(USER, "0a1b")).contains("invalid account"));
    assertTrue(app.run(SESSION.replace("fitpair", "evil")).contains("invalid session"));
    CookieManager.getInstance().setCookie("https://fitpair.example", "__Host-fit_session=cookie%20tok");
    assertTrue(app.run(SESSION.replace("\"tok\"", "\"\"")).contains("\"success\":true"));
    assertEquals("cookie tok", SessionVault.get(ctx, "mc_notify_poll", "token"));
    assertFalse(poll.getAll().toString().contains("cookie tok"));
    app.run("NotifyPoll.setLastSeen {\"at\":\"2999-01-01T00:00:00.000Z\"}");
    app.run("NotifyPoll.setLastSeen {\"at\":\"2000-01-01T00:00:00.000Z\"}");
    assertEquals("2999-01-01T00:00:00.000Z", poll.getString("lastSeenAt", ""));
    app.run("NotifyPoll.clearSession");
    assertTrue(app.run("NotifyPoll.serviceState").contains("\"sessionStored\":false"));
  }

  @Test
  public void pollPostsOwnedEventsOnceAndTapReachesPage() throws Exception {
    app.launch(null);
    app.run(SESSION);
    app.run("background");
    app.run("post {\"id\":\"evt-00000001\",\"audience\":\"" + USER + "\",\"type\":\" Workout_Done \"}");
    app.run("post {\"id\":\"evt-00000002\",\"audience\":\"other\",\"type\":\"chat_message\"}");
    assertEquals("notification: " + NotificationPreview.title("") + " | "
        + NotificationPreview.body("workout_done") + "\n", app.run("wait 15"));
    assertEquals("", app.run("wait 15"));
    app.run("tap");
    assertTrue(app.run("NotifyPoll.takePendingTap").contains("evt-00000001"));
  }

  @Test
  public void rejectedTokenKeepsCursorAndReportsError() throws Exception {
    app.launch(null);
    app.run(SESSION.replace("\"tok\"", "\"old\""));
    String cursor = poll.getString("lastSeenAt", "");
    app.run("background");
    app.run("wait 15");
    assertTrue(app.run("NotifyPoll.serviceState").contains("\"lastPollError\":\"HTTP 401\""));
    assertEquals(cursor, poll.getString("lastSeenAt", ""));
  }

  @Test
  public void serviceRunsOnlyWhileOptedInWithSession() throws Exception {
    app.launch(null);
    assertFalse(app.run("NotifyPoll.setServiceEnabled").contains("service started"));
    app.run(SESSION);
    assertTrue(app.run("NotifyPoll.setServiceEnabled").contains("service started"));
    assertTrue(app.run("NotifyPoll.serviceState").contains("\"serviceRunning\":true"));
    app.run("background");
    app.run("post {\"id\":\"evt-00000003\",\"audience\":\"" + USER + "\",\"type\":\"chat_message\"}");
    assertTrue(app.run("wait 1").contains(NotificationPreview.body("chat_message")));
    app.run("NotifyPoll.setServiceEnabled {\"enabled\":false}");
    assertFalse(NotifyService.running);
  }

  @Test
  public void systemPagesOpen() throws Exception {
    app.launch(null);
    assertTrue(app.run("NotifyPoll.openNotificationSettings").contains("CHANNEL_NOTIFICATION_SETTINGS"));
    assertTrue(app.run("NotifyPoll.requestBatteryExemption").contains("REQUEST_IGNORE_BATTERY"));
  }

  @Test
  public void secureSessionKeepsSealedSecret() throws Exception {
    app.launch(null);
    app.run("SecureSession.set {\"key\":\"k\",\"value\":\"s3cret\"}");
    assertTrue(app.run("SecureSession.get {\"key\":\"k\"}").contains("\"value\":\"s3cret\""));
    assertFalse(ctx.getSharedPreferences("mc_secure_session", 0).getAll().toString().contains("s3cret"));
    app.run("SecureSession.remove {\"key\":\"k\"}");
    assertTrue(app.run("SecureSession.get {\"key\":\"k\"}").contains("\"value\":\"\""));
  }

  @Test
  public void newerWebBundleIsServedAfterRelaunch() throws Exception {
    assertTrue(app.launch(null).contains("serving public"));
    assertTrue(app.run("relaunch").contains("live-update/197\n"));
  }
}
