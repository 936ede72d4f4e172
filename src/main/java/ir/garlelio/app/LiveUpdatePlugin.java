package ir.garlelio.app;

import android.content.*;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import org.json.JSONObject;

import java.io.*;
import java.util.zip.*;

/**
 * Stages a newer web bundle in files/live-update/{versionCode}, a folder that appears only once
 * complete; each launch serves the newest.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {
  private static final String SOURCE = "https://fitpair.example/app/live-update";

  static void prepareForLaunch(Context ctx) {
    long newest = newest(ctx);
    SharedPreferences.Editor web = ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, 0).edit();
    if (newest > BuildConfig.BUNDLED_WEB_VERSION_CODE) {
      web.putString(WebView.CAP_SERVER_PATH, new File(ctx.getFilesDir(), "live-update/" + newest).getPath());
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

  private static long newest(Context ctx) {
    long newest = BuildConfig.BUNDLED_WEB_VERSION_CODE;
    String[] names = new File(ctx.getFilesDir(), "live-update").list();
    if (names != null) for (String n : names) if (n.matches("\\d+")) newest = Math.max(newest, Long.parseLong(n));
    return newest;
  }

  private static void stage(Context ctx) throws Exception {
    long version = new JSONObject(NotifyPollWorker.text(NotifyPollWorker.fetch(SOURCE + ".json", "")))
        .getLong("versionCode");
    if (version <= newest(ctx)) return;
    File part = new File(ctx.getFilesDir(), "live-update/" + version + ".part");
    try (ZipInputStream zip = new ZipInputStream(NotifyPollWorker.fetch(SOURCE + ".zip", ""))) {
      byte[] buf = new byte[8192];
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        File file = new File(part, entry.getName());
        file.getParentFile().mkdirs();
        if (entry.isDirectory()) continue;
        try (OutputStream out = new FileOutputStream(file)) {
          for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
        }
      }
    }
    if (!part.renameTo(new File(part.getParent(), "" + version))) throw new IOException("not staged");
  }
}
