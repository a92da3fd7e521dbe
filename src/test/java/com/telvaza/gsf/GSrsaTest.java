/*
 * Checks GSrsa's signature checks against SHA256withRSA signatures made in the test. A one-time
 * setup runs the JDK keytool to create an RSA key and a self-signed certificate in a temporary
 * PKCS12 store. It keeps the private key for signing, and the certificate both as DER bytes and as
 * PEM text. The tests then verify a payload in memory, a byte range of a file, and a file that
 * holds its own signature ahead of the signed data.
 */
package com.telvaza.gsf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GSrsaTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static PrivateKey key;
    static byte[] der;
    static byte[] pem;

    /** A key pair and its self-signed certificate, made by the JDK's keytool. */
    @BeforeClass
    public static void makeCertificate() throws Exception {
        // The store lives in the class-wide temporary folder, which is removed after the class.
        File store = new File(folder.getRoot(), "signer.p12");
        // keytool is taken from the running JDK's bin folder; inheritIO sends its output to the
        // test's console.
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "signer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=signer",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret")
                .inheritIO().start();
        // A non-zero exit fails the setup before the store is read.
        assertTrue(keytool.waitFor() == 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "secret".toCharArray());
        }
        key = (PrivateKey) keyStore.getKey("signer", "secret".toCharArray());
        der = keyStore.getCertificate("signer").getEncoded();
        // The PEM form is the same DER bytes in MIME Base64 between the certificate header and
        // footer lines, so both forms should verify alike.
        pem = ("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Signs with the setup key using SHA256withRSA, the algorithm GSrsa is checked against.
     */
    static byte[] sign(byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    @Test
    public void verifiesAPayloadWithADerOrPemCertificate() throws Exception {
        byte[] payload = "{\"productId\":\"gem_100\"}".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(payload);
        assertTrue(GSrsa.verifyWithSHA256(signature, payload, der));
        assertTrue(GSrsa.verifyWithSHA256(signature, payload, pem));
        // Flipping the lowest bit of byte 3 must make the same signature fail.
        payload[3] ^= 1;
        assertFalse(GSrsa.verifyWithSHA256(signature, payload, der));
    }

    @Test
    public void verifiesASignedFileRangeInBlocks() throws Exception {
        byte[] content = new byte[1000];
        for (int i = 0; i < content.length; i++) {
            // Each byte is i*7 cut to a byte, so bytes vary by position and a range shifted by one
            // byte reads different data.
            content[i] = (byte) (i * 7);
        }
        // Only bytes 100 to 899 are signed, 800 in all.
        byte[] range = Arrays.copyOfRange(content, 100, 900);
        byte[] signature = sign(range);
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        byte[] path = file.getPath().getBytes(StandardCharsets.UTF_8);

        // Starting at 100 for 800 bytes matches the signed range. A last argument of 300 or 200
        // splits the range differently, and both pass.
        assertTrue(GSrsa.verifyFile(path, signature, der, 100, 800, 300));
        assertTrue(GSrsa.verifyFile(path, signature, pem, 100, 800, 200));
        // Start 101 shifts the range by one byte. Start 300 plus 800 bytes reaches 1100, past the
        // 1000-byte file. A last argument of 0 fails as well.
        assertFalse(GSrsa.verifyFile(path, signature, der, 101, 800, 300));
        assertFalse(GSrsa.verifyFile(path, signature, der, 300, 800, 300));
        assertFalse(GSrsa.verifyFile(path, signature, der, 100, 800, 0));
    }

    @Test
    public void readsTheSignatureFromTheFile() throws Exception {
        byte[] data = "level data, signed by the build".getBytes(StandardCharsets.UTF_8);
        byte[] signature = sign(data);
        // The file holds the signature first and the signed data right after it.
        byte[] content = new byte[signature.length + data.length];
        System.arraycopy(signature, 0, content, 0, signature.length);
        System.arraycopy(data, 0, content, signature.length, data.length);
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        byte[] path = file.getPath().getBytes(StandardCharsets.UTF_8);

        // The arguments give the signature's offset and length, then the data's offset and length:
        // 0, the signature length, the signature length and the data length.
        assertTrue(GSrsa.verifyFileEx(path, der, 0, signature.length, signature.length, data.length, 8));
        // Each of these fails: the signature read from offset 1, data one byte longer than the
        // file holds, or 0 as the last argument.
        assertFalse(GSrsa.verifyFileEx(path, der, 1, signature.length, signature.length, data.length, 8));
        assertFalse(GSrsa.verifyFileEx(path, der, 0, signature.length, signature.length, data.length + 1, 8));
        assertFalse(GSrsa.verifyFileEx(path, der, 0, signature.length, signature.length, data.length, 0));
    }
}
