/*
 * Robolectric harness that boots MainActivity, replays the page's plugin calls and device actions
 * given as text lines, and reports replies and new notifications.
 */
package ir.garlelio.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.*;
import com.getcapacitor.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.*;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.jcajce.provider.symmetric.AES;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Stand-in for the device, the page and the AndroidKeyStore (see README). */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
  final Application app = RuntimeEnvironment.getApplication();
  final List<Notification> shown = new ArrayList<>();
  ActivityController<MainActivity> activity;
  ServiceController<NotifyService> service;

  @Test
  public void start() throws Exception {
    System.out.print(launch(null));
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) System.out.print(line + "\n" + run(line));
  }

  String launch(Intent intent) throws Exception {
    if (activity == null) {
      // A device's start: a validated network (WorkManager waits for one), the manifest's providers.
      Security.addProvider(new Provider("AndroidKeyStore", "1", "") {{
        put("KeyStore.AndroidKeyStore", BcKeyStoreSpi.Std.class.getName());
        put("KeyGenerator.AES", KeyGenerator.class.getName());
      }});
      PackageInfo webView = new PackageInfo();
      webView.packageName = "com.google.android.webview";
      webView.versionName = "131";
      ShadowWebView.setCurrentWebViewPackage(webView);
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      shadowOf(cm.getNetworkCapabilities(cm.getActiveNetwork())).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
      app.getContentResolver().acquireContentProviderClient("ir.garlelio.app.androidx-startup").close();
    }
    activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
    Bridge bridge = activity.get().getBridge();
    Map<?, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
    return "up: MainActivity, plugins " + new TreeSet<Object>(plugins.keySet()) + ", serving "
        + bridge.getServerBasePath() + "\n" + settle();
  }

  String run(String line) throws Exception {
    String[] w = line.split(" ", 2);
    String out = "";
    switch (w[0]) {
      case "background": activity.pause().stop(); break;
      case "foreground": activity.restart().resume(); break;
      case "relaunch": activity.pause().stop().destroy(); return launch(null);
      case "tap":
        Notification n = shown.stream().filter(x -> x.contentIntent != null).reduce((a, b) -> b).get();
        activity.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        if (!NotifyPollWorker.appVisible) activity.restart().resume();
        break;
      case "post":
        URLConnection c = new URL("https://fitpair.example/api/notifications").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(w[1].getBytes("UTF-8"));
        out = NotifyPollWorker.text(c.getInputStream()) + "\n";
        break;
      case "wait": shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(w[1]))); break;
      default: // Plugin.method {options}: the page's call; the reply is the last script run
        String[] to = w[0].split("\\.");
        android.webkit.WebView web = activity.get().getBridge().getWebView();
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
            .put("callbackId", "" + System.nanoTime()).put("pluginId", to[0]).put("methodName", to[1])
            .put("options", new JSONObject(w.length > 1 ? w[1] : "{}")).toString());
        String done = settle();
        return shadowOf(web).getLastEvaluatedJavascript() + "\n" + done;
    }
    return out + settle();
  }

  /** Lets the app's threads run, runs the service it asks for, reports new notifications. */
  String settle() throws Exception {
    for (int i = 0; i < 10; i++, Thread.sleep(100)) shadowOf(getMainLooper()).idle();
    ShadowApplication device = shadowOf(app);
    String out = "";
    if (device.getNextStartedService() != null && service == null) {
      service = Robolectric.buildService(NotifyService.class).create();
    }
    if (device.getNextStoppedService() != null && service != null) {
      service.destroy();
      service = null;
    }
    for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
      if (!shown.contains(n) && shown.add(n)) {
        out += "notification: " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT) + "\n";
      }
    }
    return out;
  }

  /** BouncyCastle's AES generator, at its default size for a KeyGenParameterSpec. */
  public static final class KeyGenerator extends AES.KeyGen {
    /**
     * The spec is ignored, unlike Android's keystore generator, so the key is neither stored under
     * the alias nor limited to GCM. A later containsAlias lookup never finds it.
     */
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {}
  }
}
