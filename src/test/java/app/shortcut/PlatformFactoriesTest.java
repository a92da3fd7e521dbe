/*
 * Checks under Robolectric that small factory helpers build from the argument they are given. The
 * shortcut builder keeps its id, the locale list keeps its order, and the text params keep the
 * paint's size. The three crypto object factories hand back the very cipher, MAC or signature
 * passed in. A second test checks that CastChecks.assertNull passes null and throws
 * ClassCastException for a string.
 */
package app.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.text.TextPaint;

import cast.CastChecks;
import fingerprint.CipherCryptoObjects;
import fingerprint.MacCryptoObjects;
import fingerprint.SignatureCryptoObjects;
import locale.LocaleLists;
import text.TextParamsBuilders;

import java.security.Signature;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformFactoriesTest {
    @Test
    public void factoriesBuildFromTheirArgument() throws Exception {
        assertEquals("daily_quest", ShortcutBuilderFactory.createBuilder(RuntimeEnvironment.getApplication(), "daily_quest")
                .setShortLabel("Quest").build().getId());
        // The tags come back comma-joined in array order, so swapping the two locales would fail
        // this.
        assertEquals("ja-JP,en-US", LocaleLists.create(new Locale[] { Locale.JAPAN, Locale.US }).toLanguageTags());
        TextPaint paint = new TextPaint();
        paint.setTextSize(31);
        // A delta of 0 means the size of 31 must come through exactly.
        assertEquals(31, TextParamsBuilders.create(paint).build().getTextPaint().getTextSize(), 0);

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        Mac mac = Mac.getInstance("HmacSHA256");
        Signature signature = Signature.getInstance("SHA256withRSA");
        // assertSame checks identity, so a factory that copied the object instead of wrapping it
        // would fail.
        assertSame(cipher, CipherCryptoObjects.create(cipher).getCipher());
        assertSame(mac, MacCryptoObjects.create(mac).getMac());
        assertSame(signature, SignatureCryptoObjects.create(signature).getSignature());
    }

    @Test
    public void assertNullRejectsAnyObject() {
        CastChecks.assertNull(null);
        assertThrows(ClassCastException.class, () -> CastChecks.assertNull("text"));
    }
}
