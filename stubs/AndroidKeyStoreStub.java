package ir.garlelio.app;

import android.security.keystore.KeyGenParameterSpec;
import java.security.*;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;
import javax.crypto.*;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;

/**
 * Stand-in for the AndroidKeyStore provider, which Robolectric lacks: AES keys generated for a
 * KeyGenParameterSpec's alias and kept, for this process, in one BouncyCastle key store table.
 */
public final class AndroidKeyStoreStub extends Provider {
  static final Hashtable<Object, Object> KEYS = new Hashtable<>();

  public AndroidKeyStoreStub() {
    super("AndroidKeyStore", "1", "");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Store extends BcKeyStoreSpi.Std {
    public Store() {
      table = KEYS;
    }

    @Override
    public void engineLoad(java.io.InputStream in, char[] password) {} // keeps the table
  }

  public static final class Generator extends KeyGeneratorSpi {
    String alias;

    protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
    }

    protected void engineInit(SecureRandom random) {}

    protected void engineInit(int size, SecureRandom random) {}

    protected SecretKey engineGenerateKey() {
      try {
        SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
        new Store().engineSetKeyEntry(alias, key, null, null);
        return key;
      } catch (GeneralSecurityException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }
}
