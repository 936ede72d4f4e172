package ir.garlelio.app;

import android.content.*;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import org.json.JSONObject;

import java.io.*;
import java.util.zip.*;

/**
 * Unzips a newer web bundle into files/live-update/{versionCode} in the background; it counts as
 * staged once complete, and launches after that serve it.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {
  private static final String SOURCE = "https://fitpair.example/app/live-update";

  static void prepareForLaunch(Context ctx) {
    long staged = ctx.getSharedPreferences("mc_live_update", 0).getLong("staged", 0);
    SharedPreferences.Editor web = ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, 0).edit();
    if (staged > BuildConfig.BUNDLED_WEB_VERSION_CODE) {
      web.putString(WebView.CAP_SERVER_PATH, new File(ctx.getFilesDir(), "live-update/" + staged).getPath());
    } else {
      web.remove(WebView.CAP_SERVER_PATH);
    }
    web.commit();
  }

  static void stageUpdateInBackground(Context ctx) {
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
    long version = new JSONObject(NotifyPollWorker.text(NotifyPollWorker.fetch(SOURCE + ".json", "")))
        .getLong("versionCode");
    if (version <= Math.max(BuildConfig.BUNDLED_WEB_VERSION_CODE, prefs.getLong("staged", 0))) return;
    try (ZipInputStream zip = new ZipInputStream(NotifyPollWorker.fetch(SOURCE + ".zip", ""))) {
      byte[] buf = new byte[8192];
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        File file = new File(ctx.getFilesDir(), "live-update/" + version + "/" + entry.getName());
        file.getParentFile().mkdirs();
        if (entry.isDirectory()) continue;
        try (OutputStream out = new FileOutputStream(file)) {
          for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
        }
      }
    }
    prefs.edit().putLong("staged", version).commit();
  }
}
