/*
 * Unit tests for CertUtil's Base64, hex and int/byte conversions, its INI lookups, and
 * CertProperties lookups with defaults.
 */
package com.talvorio.mer.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertUtilTest {

    @Test
    void base64RoundTripsAlsoAfterCertificateHeader() {
        byte[] data = new byte[200];
        // Multiplying by 7 and casting gives varied byte values, including negative ones.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        String b64 = CertUtil.getBASE64(data);
        // The encoder must produce a single line with no line breaks.
        assertFalse(b64.contains("\n"));
        assertArrayEquals(data, CertUtil.getFromBASE64(b64));
        // The decoder must skip a PEM header, an optional footer and newlines.
        assertArrayEquals(data, CertUtil.getFromBASE64("-----BEGIN CERTIFICATE-----" + b64));
        assertArrayEquals(data, CertUtil.getFromBASE64("-----BEGIN CERTIFICATE-----\n" + b64 + "\n-----END CERTIFICATE-----\n"));
        String text = "merchant order ".repeat(10);
        assertArrayEquals(text.getBytes(), CertUtil.getFromBASE64(CertUtil.getBASE64(text)));
    }

    @Test
    void hexAndIntConversions() {
        byte[] b = {0x01, (byte) 0xAB, 0x7F, (byte) 0xFF};
        assertEquals("01AB7FFF", CertUtil.bytesToHex(b));
        assertArrayEquals(b, CertUtil.hexToBytes("01ab7fff"));
        // strAlign right-aligns 128 to width 4 with zeros, giving 0128, which is 30313238 in hex.
        assertEquals("30313238", CertUtil.StrtoHex(UT.strAlign('R', 4, "128", '0')));
        assertEquals(0x12345678, CertUtil.byte2Int(CertUtil.int2Byte(0x12345678, 4)));
        // int2Byte is little-endian: 0x0102 in 2 bytes becomes 02 01.
        assertArrayEquals(new byte[] {0x02, 0x01}, CertUtil.int2Byte(0x0102, 2));
        // Nine bytes must be rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> CertUtil.byte2Int(new byte[9]));
    }

    @Test
    void iniFileProp(@TempDir Path dir) throws Exception {
        Path ini = Files.writeString(dir.resolve("a.ini"), "OS=U\nIS_LOG=Y\n");
        assertEquals("Y", CertUtil.getIniFileProp(ini.toString(), "IS_LOG"));
        // A missing key and a missing file both give null rather than an exception.
        assertNull(CertUtil.getIniFileProp(ini.toString(), "WorkLog"));
        assertNull(CertUtil.getIniFileProp(dir.resolve("none.ini").toString(), "OS"));
    }

    @Test
    void certProperties() {
        assertEquals("./", CertProperties.getString("LogPath"));
        assertEquals("x", CertProperties.getString("NoSuchKey", "x"));
        // A value that is not numeric makes getInt return -1.
        assertEquals(-1, CertProperties.getInt("LogPath"));
    }
}
