package ir.garlelio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.*;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.*;
import java.net.*;
import java.nio.file.*;
import java.security.Security;
import java.time.Duration;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device and the page, run by Robolectric. Launches MainActivity, then reads lines
 * from the file named by -Dcalls: "Plugin.method {json}" goes through androidBridge and prints the
 * reply; "post {event}" sends the account an event through the stub origin; background, foreground,
 * tap (the newest notification), wait N (N minutes pass), relaunch. After each line it prints the
 * notifications, services and activities that the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Notification> shown = new ArrayList<>();
  ActivityController<MainActivity> activity;
  ServiceController<NotifyService> service;
  int calls;

  @Test
  public void start() throws Exception {
    System.out.print(launch(null));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      System.out.print("> " + line + "\n" + run(line));
    }
  }

  String launch(Intent intent) throws Exception {
    if (activity == null) {
      // A new process: no WorkManager left from an earlier run in this JVM.
      androidx.work.impl.WorkManagerImpl.setDelegate(null);
      ReflectionHelpers.setStaticField(androidx.work.impl.WorkManagerImpl.class, "sDefaultInstance", null);
      ReflectionHelpers.setStaticField(androidx.startup.AppInitializer.class, "sInstance", null);
      Security.removeProvider("AndroidKeyStore");
      Security.addProvider(new AndroidKeyStoreStub());
      PackageInfo webView = new PackageInfo();
      webView.packageName = "com.google.android.webview";
      webView.versionName = "131.0";
      ShadowWebView.setCurrentWebViewPackage(webView);
      // On a validated network (WorkManager waits for one), the device runs the manifest's content
      // providers at start: this one starts WorkManager.
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
      shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
      shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
      app.getContentResolver().acquireContentProviderClient("ir.garlelio.app.androidx-startup").close();
    }
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    Bridge bridge = activity.get().getBridge();
    Map<?, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    return "up: MainActivity, plugins " + new TreeSet<Object>(plugins.keySet()) + ", serving "
        + bridge.getServerBasePath() + "\n" + settle(10);
  }

  String run(String line) throws Exception {
    String[] w = line.trim().split("\\s+", 2);
    String out = "";
    switch (w[0]) {
      case "background": activity.pause().stop(); break;
      case "foreground": activity.restart().resume(); break;
      case "relaunch":
        activity.pause().stop().destroy();
        return launch(null);
      case "tap":
        Notification n = shown.stream().filter(x -> x.contentIntent != null).reduce((a, b) -> b).get();
        activity.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        if (!NotifyPollWorker.appVisible) activity.restart().resume();
        break;
      case "post":
        HttpURLConnection c = (HttpURLConnection) new URL("https://fitpair.example/api/notifications").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(w[1].getBytes("UTF-8"));
        out = "posted: " + NotifyPollWorker.text(c.getInputStream()) + "\n";
        break;
      case "wait":
        for (int i = Integer.parseInt(w[1]); i > 0; i--) {
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
          out += settle(3);
        }
        break;
      default: out = call(w[0], w.length > 1 ? w[1] : "{}") + "\n";
    }
    return out + settle(10);
  }

  /** Sends Plugin.method through androidBridge as the page does, and waits for the reply. */
  String call(String target, String options) throws Exception {
    WebView web = activity.get().getBridge().getWebView();
    String id = "" + ++calls;
    String[] t = target.split("\\.");
    ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
        .put("callbackId", id).put("pluginId", t[0]).put("methodName", t[1])
        .put("options", new JSONObject(options)).toString());
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String js = shadowOf(web).getLastEvaluatedJavascript();
      if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) return "reply: " + js;
      Thread.sleep(10);
    }
    return "reply: none";
  }

  /** Lets the app's threads run, then does what it asked of the device and reports it. */
  String settle(int tenths) throws Exception {
    for (int i = 0; i < tenths; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
    }
    ShadowApplication device = shadowOf(app);
    String out = "";
    for (Intent i; (i = device.getNextStartedService()) != null; out += "service started\n") {
      if (service == null) service = Robolectric.buildService(NotifyService.class, i).create().startCommand(0, 1);
    }
    for (Intent i; (i = device.getNextStoppedService()) != null; out += "service stopped\n") {
      if (service != null) service.destroy();
      service = null;
    }
    for (Intent i; (i = device.getNextStartedActivity()) != null; ) out += "activity: " + i.getAction() + "\n";
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (shown.contains(n) || !shown.add(n)) continue;
      out += "notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT) + "\n";
    }
    return out;
  }
}
