/*
 * Wraps a Mac in a FingerprintManager.CryptoObject for use with fingerprint authentication.
 */
package fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import javax.crypto.Mac;

public abstract class MacCryptoObjects {
  public static FingerprintManager.CryptoObject create(Mac mac) {
      return new FingerprintManager.CryptoObject(mac);
  }
}
