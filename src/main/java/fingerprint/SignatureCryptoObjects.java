/*
 * Wraps a Signature in a FingerprintManager.CryptoObject through a static factory, for use in
 * fingerprint authentication calls.
 */
package fingerprint;

import android.hardware.fingerprint.FingerprintManager;

import java.security.Signature;

public abstract class SignatureCryptoObjects {
  public static FingerprintManager.CryptoObject create(Signature signature) {
      return new FingerprintManager.CryptoObject(signature);
  }
}
