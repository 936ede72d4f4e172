/*
 * Lets the page set, get and remove secrets kept by SessionVault in the "mc_secure_session"
 * preferences, apart from the poller's own store.
 */
package ir.garlelio.app;

import com.getcapacitor.*;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The page's secrets, in SessionVault under their own store. */
@CapacitorPlugin(name = "SecureSession")
public class SecureSessionPlugin extends Plugin {
  @PluginMethod
  public void set(PluginCall call) {
    try {
      SessionVault.set(getContext(), "mc_secure_session", call.getString("key", ""), call.getString("value", ""));
      call.resolve();
    } catch (Exception ex) {
      call.reject("Secure session persistence failed");
    }
  }

  @PluginMethod
  public void get(PluginCall call) {
    JSObject ret = new JSObject();
    // A missing or unreadable entry resolves with "" instead of rejecting.
    ret.put("value", SessionVault.get(getContext(), "mc_secure_session", call.getString("key", "")));
    call.resolve(ret);
  }

  @PluginMethod
  public void remove(PluginCall call) {
    // Needs no keystore access: the entry is only a preference string, so removing the key is
    // enough.
    getContext().getSharedPreferences("mc_secure_session", 0).edit().remove(call.getString("key", "")).apply();
    call.resolve();
  }
}
