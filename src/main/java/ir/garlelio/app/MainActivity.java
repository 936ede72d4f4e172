/*
 * Sets up the Capacitor host activity: it registers the app's native plugins before the runtime
 * boots, forwards notification-tap intents to NotifyPollPlugin on both cold launch and relaunch,
 * and flags foreground visibility for the poll worker. It also stages a live update without
 * reloading, paints the system bars one dark colour, and enables DOM storage and the database in
 * the WebView.
 */
package ir.garlelio.app;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onStart() {
    super.onStart();
    // Tells the poll worker whether the app is currently in the foreground.
    NotifyPollWorker.appVisible = true;
  }

  @Override
  public void onStop() {
    // The flag is set after super.onStart() and cleared before super.onStop(), so it is true only
    // while the activity is started.
    NotifyPollWorker.appVisible = false;
    super.onStop();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Covers taps that arrive while the activity already exists; cold-launch taps are read from
    // getIntent() in onCreate.
    NotifyPollPlugin.rememberTap(intent);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before the WebView exists.
    LiveUpdatePlugin.prepareForLaunch(this);
    // The notification channel is created before any plugin or worker can post to it.
    NotifyPollWorker.ensureChannel(this);
    // Plugins must be registered before super.onCreate() starts the Capacitor runtime.
    registerPlugin(LiveUpdatePlugin.class);
    registerPlugin(NotifyPollPlugin.class);
    registerPlugin(SecureSessionPlugin.class);
    registerPlugin(PushNotificationsPlugin.class);
    super.onCreate(savedInstanceState);
    // Reads the launch intent once the runtime is up, so a tap that started the app is held for
    // the page to collect.
    NotifyPollPlugin.rememberTap(getIntent());
    // After runtime boot, only stage a future update; the running WebView is not reloaded here.
    LiveUpdatePlugin.stageUpdateInBackground(this);
    // Web debugging follows the manifest's debuggable flag rather than a build constant; any
    // failure while enabling it is ignored.
    boolean debuggableBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (debuggableBuild) {
      try {
        WebView.setWebContentsDebuggingEnabled(true);
      } catch (Exception ignored) {
      }
    }
    Window window = getWindow();
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    int bar = Color.parseColor("#050b18");
    window.setStatusBarColor(bar);
    window.setNavigationBarColor(bar);
    // The WebView settings are only touched if the bridge actually produced a WebView.
    if (bridge != null && bridge.getWebView() != null) {
      WebSettings settings = bridge.getWebView().getSettings();
      settings.setDomStorageEnabled(true);
      settings.setDatabaseEnabled(true);
    }
  }
}
