/*
 * Downloads a newer web bundle in the background and makes later launches serve it.
 * stageUpdateInBackground runs stage on its own thread. stage reads the remote versionCode and
 * acts only when it beats both the bundled version and any staged one: it unpacks the zip under
 * files/live-update/{version} and only then records that version as "staged". prepareForLaunch
 * turns the staged number into the server path that Capacitor reads from its WebView preferences.
 */
package ir.garlelio.app;

import android.content.*;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import org.json.JSONObject;

import java.io.*;
import java.util.zip.*;

/** Stages a newer web bundle in files/live-update/{versionCode} for later launches. */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {
  private static final String SOURCE = "https://fitpair.example/app/live-update";

  /**
   * Example: with a bundled code of 5 and a staged 7, the path is the files dir plus
   * "/live-update/7". A staged 0 or 5 gives "". commit writes synchronously, so the path is stored
   * before this returns.
   */
  static void prepareForLaunch(Context ctx) {
    long staged = ctx.getSharedPreferences("mc_live_update", 0).getLong("staged", 0);
    // Empty: the bundled web, as Capacitor clears it.
    ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, 0).edit().putString(WebView.CAP_SERVER_PATH,
        staged > BuildConfig.BUNDLED_WEB_VERSION_CODE ? ctx.getFilesDir() + "/live-update/" + staged : "").commit();
  }

  static void stageUpdateInBackground(Context ctx) {
    // The application context is kept because the thread may outlive the caller.
    Context app = ctx.getApplicationContext();
    new Thread(() -> {
      try {
        stage(app);
      } catch (Exception ignored) {
        // Nothing staged: the bundle in use stays.
      }
    }).start();
  }

  private static void stage(Context ctx) throws Exception {
    SharedPreferences prefs = ctx.getSharedPreferences("mc_live_update", 0);
    // The shared fetch is called with an empty token, so the header sent is just "Bearer ".
    long version = new JSONObject(NotifyPollWorker.text(NotifyPollWorker.fetch(SOURCE + ".json", "")))
        .getLong("versionCode");
    // Example: bundled 5 and staged 7. A remote 7 returns here and nothing is downloaded; a remote
    // 8 is unpacked into live-update/8.
    if (version <= Math.max(BuildConfig.BUNDLED_WEB_VERSION_CODE, prefs.getLong("staged", 0))) return;
    try (ZipInputStream zip = new ZipInputStream(NotifyPollWorker.fetch(SOURCE + ".zip", ""))) {
      byte[] buf = new byte[8192];
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        File file = new File(ctx.getFilesDir(), "live-update/" + version + "/" + entry.getName());
        // Parents are created even for directory entries, so empty folders from the zip exist too.
        file.getParentFile().mkdirs();
        if (entry.isDirectory()) continue;
        try (OutputStream out = new FileOutputStream(file)) {
          for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
        }
      }
    }
    // Staged only once complete.
    prefs.edit().putLong("staged", version).commit();
  }
}
