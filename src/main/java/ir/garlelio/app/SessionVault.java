/*
 * Encrypts strings with one AES key held in the Android keystore and stores them in named
 * preference files. set seals each value with a fresh IV and stores the Base64 of the 12-byte IV
 * followed by the ciphertext and tag. get splits that same layout back apart. key() loads or
 * creates the "mc_session" key once per process and shares it across every store.
 */
package ir.garlelio.app;

import android.content.Context;
import android.security.keystore.*;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.*;
import javax.crypto.spec.GCMParameterSpec;

/** AES/GCM under an AndroidKeyStore key; Base64 of IV + ciphertext in preferences {@code store}. */
final class SessionVault {
  static void set(Context ctx, String store, String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
    // The fixed 12 matches the 12-byte GCM IV, and get reads exactly that many bytes back.
    // Example: a 2-byte value becomes 12 + 2 + 16 tag bytes, 30 in all, before Base64.
    byte[] out = ByteBuffer.allocate(12 + sealed.length).put(cipher.getIV()).put(sealed).array();
    ctx.getSharedPreferences(store, Context.MODE_PRIVATE).edit()
        .putString(key, Base64.encodeToString(out, Base64.NO_WRAP)).commit();
  }

  /** "" when missing or unreadable. */
  static String get(Context ctx, String store, String key) {
    try {
      byte[] in = Base64.decode(ctx.getSharedPreferences(store, Context.MODE_PRIVATE)
          .getString(key, ""), Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, in, 0, 12));
      // A missing entry decodes to zero bytes, so building the IV spec throws and the result is
      // "". A changed value fails the tag check and also returns "".
      return new String(cipher.doFinal(in, 12, in.length - 12), "UTF-8");
    } catch (Exception ex) {
      return "";
    }
  }

  // Once a process: keystore calls are round trips.
  private static SecretKey secret;

  /**
   * Synchronized so that two threads calling at once can't both create the key.
   */
  private static synchronized SecretKey key() throws Exception {
    if (secret != null) return secret;
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    if (keyStore.containsAlias("mc_session")) return secret = (SecretKey) keyStore.getKey("mc_session", null);
    KeyGenerator gen = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    gen.init(new KeyGenParameterSpec.Builder("mc_session",
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
    return secret = gen.generateKey();
  }
}
