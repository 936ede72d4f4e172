package ir.garlelio.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.plugin.WebView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stages a newer web bundle in the background, in a folder named after its version code that
 * appears only once complete; the next launch serves the newest one.
 */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {
  private static final String SOURCE = "https://fitpair.example/app/live-update";

  /** Points Capacitor's serverBasePath at the newest staged bundle, and drops the older ones. */
  static void prepareForLaunch(Context ctx) {
    long newest = newest(ctx);
    File[] files = new File(ctx.getFilesDir(), "live-update").listFiles();
    if (files != null) for (File f : files) if (!f.getName().equals("" + newest)) delete(f);
    SharedPreferences.Editor web =
        ctx.getSharedPreferences(WebView.WEBVIEW_PREFS_NAME, Context.MODE_PRIVATE).edit();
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

  /** The bundled web's version code, or the newest staged one above it. */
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
    delete(part);
    try (ZipInputStream zip = new ZipInputStream(NotifyPollWorker.fetch(SOURCE + ".zip", ""))) {
      byte[] buf = new byte[8192];
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        File file = new File(part, entry.getName());
        if (entry.isDirectory()) continue;
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          for (int n; (n = zip.read(buf)) > 0; ) out.write(buf, 0, n);
        }
      }
    }
    if (!part.renameTo(new File(part.getParent(), "" + version))) throw new IOException("not staged");
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }
}
