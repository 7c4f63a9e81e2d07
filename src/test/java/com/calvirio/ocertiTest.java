/*
 * Tests the native ocerti wrapper by checking its signing, RSA, DES, HMAC, certificate and Base64
 * results against the JDK's own crypto, using the same merchant key pair read from a PKCS#12 file.
 * Each test runs between ocerti_start in @BeforeEach and ocerti_stop in @AfterEach, so the wrapper
 * holds the merchant credentials for the whole test body. LDAP tests start an in-memory directory
 * on loopback, fill it from an LDIF file, and shut it down in finally. The last test runs the
 * class's main method in a child JVM and checks its console output and the file it writes.
 */
package com.calvirio;

import static org.junit.jupiter.api.Assertions.*;

import com.talvorio.mer.api.CertUtil;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ocertiTest {
    static final String MER_DN = "CN=merchant,O=Test,C=CN";
    final ocerti oci = new ocerti();
    /**
     * Read from a path relative to the working directory, so the tests must run from the project
     * root.
     */
    final KeyStore.PrivateKeyEntry mer = pfx("config/mer.pfx");
    final byte[] data = "order 1001, amount 12.50".getBytes();

    /** .pfx (密码 123456) 中的私钥和证书 */
    public static KeyStore.PrivateKeyEntry pfx(String file) {
        try (FileInputStream in = new FileInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, "123456".toCharArray());
            // Only the first alias is used, and its entry is cast to a private-key entry.
            String alias = ks.aliases().nextElement();
            return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection("123456".toCharArray()));
        } catch (Exception e) {
            // The unchecked wrapper lets pfx be called from the field initializer above.
            throw new RuntimeException(e);
        }
    }

    /** 127.0.0.1 上的 LDAP 服务器, 载入 config/mer.ldif 中商家证书的条目 */
    public static InMemoryDirectoryServer ldap() throws Exception {
        // The base DN C=CN is a suffix of MER_DN, so the merchant entry falls inside this
        // directory.
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("C=CN");
        // Port 0 lets the OS pick a free port, which callers read back through getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // true clears any existing entries before the LDIF is loaded.
        server.importFromLDIF(true, "config/mer.ldif");
        server.startListening();
        return server;
    }

    @BeforeEach
    void start() {
        // Every test depends on this start returning 0, and a non-zero code fails the test before
        // its body runs.
        assertEquals(0, oci.ocerti_start("libpkcs11.so", "Abcd1234", 0, 0, "config/mer.pfx", "123456"));
    }

    @AfterEach
    void stop() {
        oci.ocerti_stop();
    }

    @Test
    void signAndVerify() throws Exception {
        // No key is passed, so the signature is made with the credentials loaded at start and is
        // checked against the public key from the same file.
        byte[] sign = oci.Sign(data.length, data, 0, null, ocerti.OCERTI_ALG_RSASHA1);
        assertTrue(CertUtil.verSignature(data, sign, mer.getCertificate().getPublicKey()));

        Signature jdk = Signature.getInstance("SHA1withRSA");
        jdk.initSign(mer.getPrivateKey());
        jdk.update(data);
        byte[] jdkSign = jdk.sign();
        // 0 means success: a SHA1withRSA signature made by the JDK must verify in the wrapper.
        assertEquals(0, oci.Verify(data.length, data, jdkSign.length, jdkSign, 0, null, null));
        // Flipping one bit of byte 10 corrupts the signature, so Verify must fail and leave a
        // non-zero error code.
        jdkSign[10] ^= 1;
        assertNotEquals(0, oci.Verify(data.length, data, jdkSign.length, jdkSign, 0, null, null));
        assertNotEquals(0, oci.ocerti_getErrCode());
    }

    @Test
    void rsaEncryptAndDecrypt() throws Exception {
        byte[] bankKey = oci.GetKeyFromCert("config/bank.cer");
        byte[] cipher = oci.RSAEncrypt(data.length, data, bankKey.length, bankKey, null);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting with the bank's private key shows the wrapper's RSA output is standard PKCS#1
        // v1.5 padding.
        rsa.init(Cipher.DECRYPT_MODE, pfx("src/test/resources/bank.pfx").getPrivateKey());
        assertArrayEquals(data, rsa.doFinal(cipher));

        // With no key passed, the data is encrypted for the loaded key, and RSADecrypt must undo
        // it.
        byte[] own = oci.RSAEncrypt(data.length, data, 0, null, null);
        assertArrayEquals(data, oci.RSADecrypt(own.length, own, 0, null, null));
    }

    @Test
    void desAndHmac() throws Exception {
        // The same generated key serves as both the DES key and the HMAC-SHA1 key below.
        byte[] key = oci.GenerateKey(ocerti.OCERTI_ALG_DES);
        byte[] cipher = oci.Encrypt(data.length, data, key.length, key, ocerti.OCERTI_ALG_DES);
        // ECB with PKCS5 padding: the 24-byte data gains a full 8-byte pad block, giving 32 bytes
        // of ciphertext.
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        assertArrayEquals(data, des.doFinal(cipher));

        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] hmac = oci.GenHmac(data.length, data, key.length, key, ocerti.OCERTI_ALG_SHA1HMAC);
        assertArrayEquals(mac.doFinal(data), hmac);
        // A one-bit change in the tag must make VerifyHmac return non-zero.
        hmac[0] ^= 1;
        assertNotEquals(0, oci.VerifyHmac(data.length, data, key.length, key, hmac.length, hmac, null));
    }

    @Test
    void dnAndExpire() {
        X509Certificate cert = (X509Certificate) mer.getCertificate();
        // Passing null compares the loaded certificate's DN with the JDK's RFC 2253 form of the
        // subject.
        assertEquals(cert.getSubjectX500Principal().getName(), oci.GetDN(null));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting in UTC keeps the expected day independent of the host's time zone.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(day.format(cert.getNotAfter()), oci.getExpire());
    }

    @Test
    void base64OfText() {
        // Non-ASCII characters check that the round trip keeps multi-byte text intact.
        String text = "订单号1001 中";
        assertEquals(text, oci.B64Decode(oci.B64Encode(text, 0)));
    }

    @Test
    void startFailures() {
        // A wrong password and a missing file must both fail, and with different error codes, so
        // the two causes can be told apart.
        assertNotEquals(0, oci.ocerti_start("", "", 0, 0, "config/mer.pfx", "wrong"));
        int code = oci.ocerti_getErrCode();
        assertNotEquals(0, code);
        assertNotEquals(0, oci.ocerti_start("", "", 0, 0, "config/none.pfx", "123456"));
        assertNotEquals(code, oci.ocerti_getErrCode());
    }

    @Test
    void ldapLookups() throws Exception {
        InMemoryDirectoryServer server = ldap();
        try {
            int port = server.getListenPort();
            assertEquals(0, oci.IfCertInLDAPByDN(MER_DN, "127.0.0.1", port));
            assertNotEquals(0, oci.IfCertInLDAPByDN("CN=other,O=Test,C=CN", "127.0.0.1", port));
            // The certificate fetched from LDAP must equal, byte for byte, the DER encoding of the
            // one in the PKCS#12 file.
            assertArrayEquals(mer.getCertificate().getEncoded(), oci.GetCertificate(MER_DN, "127.0.0.1", port, null));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    void selfTestProgram(@TempDir Path dir) throws Exception {
        // The child process runs in this directory, so the relative file names it uses resolve
        // here.
        Files.copy(Path.of("config/mer.pfx"), dir.resolve("mer.pfx"));
        Files.writeString(dir.resolve("testenc.txt"), "a file to sign and encrypt\n");
        InMemoryDirectoryServer server = ldap();
        try {
            // Uses the running JVM's java binary and the stub native library, passes the LDAP host
            // and port as system properties, and needs target/classes already compiled.
            Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djava.library.path=" + Path.of("stubs/jniocerti").toAbsolutePath(),
                    "-DldapServerName=127.0.0.1", "-DldapServerPort=" + server.getListenPort(),
                    "-cp", Path.of("target/classes").toAbsolutePath().toString(), "com.calvirio.ocerti")
                    .directory(dir.toFile()).redirectErrorStream(true).start();
            // All output is read before waitFor so the child cannot block on a full pipe.
            String out = new String(p.getInputStream().readAllBytes());
            assertEquals(0, p.waitFor());
            assertFalse(out.toLowerCase().contains("error"), out);
            // Output must contain a zero return code and end with the final main line.
            assertTrue(out.contains("ret=[0]") && out.trim().endsWith("main end"), out);
            // The .out file must hold the original text, showing the sign-and-encrypt output was
            // decrypted back correctly.
            assertEquals("a file to sign and encrypt\n", Files.readString(dir.resolve("testenc.txt.out")));
        } finally {
            server.shutDown(true);
        }
    }
}
