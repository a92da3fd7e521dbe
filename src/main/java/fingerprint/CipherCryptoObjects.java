/*
 * Wraps a Cipher in a FingerprintManager.CryptoObject so fingerprint authentication can be tied to
 * it.
 */
package fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Cipher;

public abstract class CipherCryptoObjects {
  public static FingerprintManager.CryptoObject create(Cipher cipher) {
      return new FingerprintManager.CryptoObject(cipher);
  }
}
