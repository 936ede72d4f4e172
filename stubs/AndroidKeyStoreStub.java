package ir.garlelio.app;

import android.security.keystore.KeyGenParameterSpec;
import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Android's AndroidKeyStore provider, which Robolectric lacks: AES keys made from a
 * KeyGenParameterSpec, kept in this process's memory under their alias.
 */
public final class AndroidKeyStoreStub extends Provider {
  static final Map<String, Key> KEYS = new Hashtable<>();

  public AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1", "in memory");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Generator extends KeyGeneratorSpi {
    String alias;
    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
    protected void engineInit(SecureRandom r) {}
    protected void engineInit(int size, SecureRandom r) {}
    protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[32];
      new SecureRandom().nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }

  public static final class Store extends KeyStoreSpi {
    public Key engineGetKey(String alias, char[] pw) { return KEYS.get(alias); }
    public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    public int engineSize() { return KEYS.size(); }
    public void engineLoad(InputStream in, char[] pw) {}
    public void engineStore(OutputStream out, char[] pw) {}
    public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {}
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {}
    public void engineSetCertificateEntry(String alias, Certificate cert) {}
    public Certificate[] engineGetCertificateChain(String alias) { return null; }
    public Certificate engineGetCertificate(String alias) { return null; }
    public Date engineGetCreationDate(String alias) { return null; }
    public boolean engineIsCertificateEntry(String alias) { return false; }
    public String engineGetCertificateAlias(Certificate cert) { return null; }
  }
}
