/*
 * Tests CertController's merchant-side encrypt-and-sign and its decrypt-and-verify of bank
 * replies, each driven by an INI file written to a JUnit temp directory. bankReads plays the bank:
 * it parses the hex package and undoes every step with the JDK, so the tests check the wire format
 * and not only a round trip. Failures are checked as null returns plus messages found in
 * error.log.
 */
package com.talvorio.mer.api;

import static org.junit.jupiter.api.Assertions.*;

import com.calvirio.ocerti;
import com.calvirio.ocertiTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertControllerTest {
    /**
     * 25 characters, which bankReads sees as the plaintext length field.
     */
    static final String ORDER = "orderId=1001&amount=12.50";
    @TempDir
    Path dir;

    /** 临时目录中的 INI, extra 中的键覆盖前面的 */
    String ini(String extra) throws Exception {
        return Files.writeString(dir.resolve("hxpgcert.ini"), String.join("\n", "OS=U", "IS_LOG=Y",
                "WorkLog=" + dir.resolve("work.log"), "ErrorLog=" + dir.resolve("error.log"),
                "MerPfxCertName=" + Path.of("config/mer.pfx").toAbsolutePath(), "MerPfxCertPassword=123456",
                "BankCert=" + Path.of("config/bank.cer").toAbsolutePath(), "isAuthFromLdap=N", extra)).toString();
    }

    String log(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    /** 银行端解开商家的数据: 返回原文, 并验证签名 */
    static String bankReads(String hex) throws Exception {
        byte[] all = CertUtil.hexToBytes(hex);
        int[] len = new int[4];
        for (int i = 0; i < 4; i++) len[i] = Integer.parseInt(new String(all, 4 * i, 4));
        int at = 16;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, ocertiTest.pfx("src/test/resources/bank.pfx").getPrivateKey());
        byte[] desKey = rsa.doFinal(all, at, len[0]);
        Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(desKey, "DES"));
        // The offset advances in place: with lengths 128, 160, 700 and 25, the DES data starts at
        // 144 and the certificate at 304.
        byte[] plain = des.doFinal(all, at += len[0], len[1]);
        byte[] cert = Arrays.copyOfRange(all, at += len[1], at + len[2]);
        // The package must end exactly after the certificate, with no trailing bytes.
        assertEquals(all.length, at + len[2]);
        byte[] text = Arrays.copyOf(plain, len[3]);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(desKey, "HmacSHA1"));
        assertTrue(CertUtil.verSignature(mac.doFinal(text), Arrays.copyOfRange(plain, len[3], plain.length),
                CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)).getPublicKey()));
        return new String(text);
    }

    @Test
    void encryptAndSignForBank() throws Exception {
        String hex = new CertController(ini("")).encryptAndSignDataToBank(ORDER);
        assertEquals(ORDER, bankReads(hex));
        assertTrue(log("work.log").contains("完成全部加密步骤后的数据:[" + hex + "]"));
        assertNull(new ocerti().getSignCert()); // 成功后已 ocerti_stop
    }

    @Test
    void encryptErrorPaths() throws Exception {
        // A blank order, an empty INI path and an expired certificate must each return null.
        assertNull(new CertController(ini("")).encryptAndSignDataToBank(" "));
        assertNull(new CertController("").encryptAndSignDataToBank(ORDER));
        String expired = "MerPfxCertName=" + Path.of("src/test/resources/expired.pfx").toAbsolutePath();
        assertNull(new CertController(ini(expired)).encryptAndSignDataToBank(ORDER));
        assertTrue(log("error.log").contains("商家端证书已经过期"));
    }

    @Test
    void encryptWithLdapCheck() throws Exception {
        InMemoryDirectoryServer server = ocertiTest.ldap();
        try {
            String ldap = "isAuthFromLdap=Y\nldapServerName=127.0.0.1\nldapServerPort=" + server.getListenPort();
            assertEquals(ORDER, bankReads(new CertController(ini(ldap)).encryptAndSignDataToBank(ORDER)));
            // Removing the merchant entry makes the same configuration fail its LDAP check.
            server.delete("CN=merchant,O=Test,C=CN");
            assertNull(new CertController(ini(ldap)).encryptAndSignDataToBank(ORDER));
            assertTrue(log("error.log").contains("证书LDAP认证失败"));
        } finally {
            server.shutDown(true);
        }
    }

    @Test
    void decryptAndVerifyBankReply() throws Exception {
        KeyStore.PrivateKeyEntry bank = ocertiTest.pfx("src/test/resources/bank.pfx");
        Signature sign = Signature.getInstance("SHA1withRSA");
        sign.initSign(bank.getPrivateKey());
        sign.update(ORDER.getBytes());
        byte[] sig = sign.sign();
        // Two zero-padded 4-digit lengths, signature then text, as ASCII hex: a 128-byte signature
        // gives 30313238.
        String head = CertUtil.StrtoHex(UT.strAlign('R', 4, sig.length + "", '0') + UT.strAlign('R', 4, ORDER.length() + "", '0'));
        CertController controller = new CertController(ini(""));
        assertEquals(ORDER, controller.decryptAndVerifySignData(head + CertUtil.bytesToHex(sig) + CertUtil.bytesToHex(ORDER.getBytes())));
        assertTrue(log("work.log").contains("[验证签名成功]"));

        String changed = "orderId=1001&amount=92.50";
        // The original signature over a changed amount must fail verification and return null.
        assertNull(controller.decryptAndVerifySignData(head + CertUtil.bytesToHex(sig) + CertUtil.bytesToHex(changed.getBytes())));
        // The hex of three ASCII zeros is shorter than the 8-byte header, so the input is
        // rejected.
        assertNull(controller.decryptAndVerifySignData("303030"));
    }
}
