package ir.garlelio.app;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The page's secret, kept in SessionVault under a store of its own. */
@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {
  private static final String STORE = "mc_secure_session";

  @PluginMethod
  public void set(PluginCall call) {
    try {
      SessionVault.set(getContext(), STORE, call.getString("key", ""), call.getString("value", ""));
      call.resolve();
    } catch (Exception ex) {
      call.reject("Secure session persistence failed");
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    JSObject ret = new JSObject();
    ret.put("value", SessionVault.get(getContext(), STORE, call.getString("key", "")));
    call.resolve(ret);
  }

  @PluginMethod
  public void remove(PluginCall call) {
    getContext().getSharedPreferences(STORE, Context.MODE_PRIVATE).edit()
        .remove(call.getString("key", "")).apply();
    call.resolve();
  }
}
