/*
 * Wraps a native library that signs and verifies data and files, encrypts and decrypts with RSA or
 * with a symmetric key, makes and checks HMACs, reads certificate subjects and keys, looks
 * certificates up over LDAP and generates keys. Each public crypto method passes its arguments
 * unchanged to the matching private native method and returns that method's result. Failures come
 * back as null or a nonzero int, and ocerti_getErrCode and ocerti_geterrmsg report the details.
 * The class also has its own Java Base64 encoder and decoder and a hex-dump printer. main runs the
 * calls in numbered steps, from ocerti_start to ocerti_stop.
 */
package com.calvirio;

import java.io.IOException;

/**
 * Declares no instance fields, so any state kept between calls, including whatever ocerti_start
 * sets up, lives in the native library and not in this object.
 */
public class ocerti {
    static {
        // Puts /usr/lib and the current directory in front of the existing java.library.path value
        // before the library is loaded.
        System.setProperty("java.library.path", "/usr/lib:.:"  
                +System.getProperty("java.library.path"));
        // Runs once, when the class is initialized. If the platform library file for this name
        // (libjniocerti.so on Linux) cannot be found, an UnsatisfiedLinkError is thrown and the
        // class cannot be used.
        System.loadLibrary("jniocerti");
    }

    /**
     * JNI links each native method to an exported symbol built from the package, class and method
     * name, with underscores escaped as _1. Renaming the package, class or any of these methods
     * therefore breaks linking at call time.
     */
    private native int jni_ocerti_start(String p11lib, String libpass, int slot,
        int istoken, String certfile, String passwd);
    private native int jni_ocerti_stop();
    private native void jni_ocerti_freemem(String p);

    /**
     * Each array is passed with a separate length argument, and Java never checks that length
     * against the array's real size.
     */
    private native byte[] jni_Sign(int dataLen, byte[] pData, int keyLen,
            byte[] pKeyData, String sMech);
    private native int jni_Verify(int dataLen, byte[] pData,
        int signedDataLen, byte[] pSignedData, int keyLen,
            byte[] pKeyData, String sMech);
    private native byte[] jni_RSAEncrypt(int dataLen, byte[] pData,
            int keyLen, byte[] pKeyData, String sMech);
    private native byte[] jni_RSADecrypt(int cipherDataLen,
            byte[] pCipherData, int keyLen, byte[] pKeyData, String sMech);
    private native byte[] jni_BigFileSign(String sDataFileName,
        int keyLen, byte[] pKeyData, String sMech);
    private native int jni_BigFileVerify(String sDataFileName,
        int signedDataLen, byte[] pSignedData, int keyLen,
            byte[] pKeyData, String sMech);
    private native int jni_BigFileEncrypt(String sDataFileName,
        int keyLen, byte[] pKeyData, String sCipherFileName, String sMech);
    private native int jni_BigFileDecrypt(String sCipherFileName,
        int keyLen, byte[] pKeyData, String sDataFileName, String sMech);
    private native byte[] jni_Encrypt(int dataLen, byte[] pData, int keyLen,
        byte[] pKeyData, String sMech);
    private native byte[] jni_Decrypt(int cipherDataLen, byte[] pCipherData,
        int keyLen, byte[] pKeyData, String sMech);
    private native byte[] jni_GenHmac(int dataLen, byte[] pData,
        int keyDataLen, byte[] pKeyData, String sMech);
    private native int jni_VerifyHmac(int dataLen, byte[] pData,
        int keyDataLen, byte[] pKeyData, int hmacLen, byte[] pHmac, String sMech);

    private native String jni_GetDN(String sCertFileName);
    private native String jni_GetDNByCS(int certLen, byte[] certData);
    private native int jni_IfCertInLDAPByDN(String sDN, String sLDAPIP, int iLDAPPort);
    private native byte[] jni_GetCertificate(String sDN, String sLDAPIP,
            int iLDAPPort, String sEDSFileName);
    private native byte[] jni_GetKeyFromCert(String sCertFileName);
    private native byte[] jni_GetKeyFromCertByCS(int certLen, byte[] certData);
    private native byte[] jni_GenerateKey(String sMech);
    private native byte[] jni_GenerateKeyByPass(String pass);

    private native byte[] jni_getSignCert();
    private native byte[] jni_getEncryptCert();
    private native String  jni_getExpire();

    private native String jni_ocerti_geterrmsg(int errcode);
    private native int jni_ocerti_getErrCode();

    /**
     * These are the mechanism names that can be passed as sMech. main passes null for every sMech
     * argument.
     */
    public static final String OCERTI_ALG_RSASHA1 = "RSASHA1";
    public static final String OCERTI_ALG_RSAMD5 = "RSAMD5";
    public static final String OCERTI_ALG_RSA = "RSAENC";
    public static final String OCERTI_ALG_MD5 = "MD5";
    public static final String OCERTI_ALG_SHA1 = "SHA1";
    public static final String OCERTI_ALG_DES = "DES";
    public static final String OCERTI_ALG_3DES = "TRIBLEDES";
    public static final String OCERTI_ALG_RC2 = "RC2";
    public static final String OCERTI_ALG_RC4 = "RC4";
    public static final String OCERTI_ALG_MD5HMAC = "MD5HMAC";
    public static final String OCERTI_ALG_SHA1HMAC = "SHA1HMAC";

    /**
     *@param p11lib       PKCS11加密库路径
     *@param libpass      PKCS11加密库密码
     *@param slot         令牌槽号
     *@param isToken      是否存证令牌
     *@param certfile     证书文件
     *@param passwd       证书文件密码
     *@return 返回值
     */
    public int ocerti_start(String p11lib, String libpass, int slot,
               int isToken, String certfile, String passwd) {
    	// Returns the native result as is. main treats 0 as success and stops at once on any other
    	// value.
    	return jni_ocerti_start(p11lib, libpass, slot, isToken, certfile, passwd);
    }

    /**
     *结束服务
     *@return 返回值
     */
    public int ocerti_stop() {
    	// main calls this on each exit path after a successful start, including the early returns
    	// after a failed Sign or Verify.
    	return jni_ocerti_stop();
    }

    /**
     *释放内存（空实现）
     *@param p 参数的引用
     */
    public void ocerti_freemem(String p) {
    }

    /**
     *数字签名
     *@param dataLen      待签名数据长度
     *@param pData        待签名数据
     *@param keyLen       签名密钥长度，保留参数，为0
     *@param pKeyData     签名密钥数据，保留参数，为null
     *@param sMech        签名算法，OCERTI_ALG_RSASHA1、OCERTI_ALG_RSAMD5
     *@return 返回签名数据，null为出错
     */
    public byte[] Sign(int dataLen, byte[] pData, int keyLen,
             byte[] pKeyData, String sMech) {
    	// Nothing is checked on the Java side, so dataLen and pData reach the native code exactly
    	// as the caller passed them.
    	return jni_Sign(dataLen, pData, keyLen, pKeyData, sMech);
    }

    /**
     *数字验签
     *@param dataLen      验签数据长度
     *@param pData        验签数据
     *@param signedDataLen  签名数据长度
     *@param pSignedData  签名数据
     *@param keyLen       签名密钥长度，保留参数，为0
     *@param pKeyData     签名密钥数据，保留参数，为null
     *@param sMech        签名算法，OCERTI_ALG_RSASHA1、OCERTI_ALG_RSAMD5
     *@return 0为验证成功，其它为出错
     */
    public int Verify(int dataLen, byte[] pData,
              int signedDataLen, byte[] pSignedData,
              int keyLen, byte[] pKeyData, String sMech) {
    	// main passes the length and bytes of the array that Sign just returned, along with the
    	// same data.
    	return jni_Verify(dataLen, pData, signedDataLen, pSignedData, keyLen, pKeyData, sMech);
    }

    /**
     *公钥加密
     *@param dataLen      待加密数据长度
     *@param pData        待加密数据
     *@param keyLen       加密密钥长度，保留参数，为0
     *@param pKeyData     加密密钥数据，保留参数，为null
     *@param sMech        算法标识，保留参数为null
     *@return 返回加密数据，null为出错
     */
    public byte[] RSAEncrypt(int dataLen, byte[] pData,
            int keyLen, byte[] pKeyData, String sMech) {
    	// The javadoc marks keyLen, pKeyData and sMech as reserved, so the caller supplies only
    	// the data. main passes 0 and null for them.
    	return jni_RSAEncrypt(dataLen, pData, keyLen, pKeyData, sMech);
    }

    /**
     *私钥解密
     *@param cipherDataLen   待解密数据长度
     *@param pCipherData     待解密数据
     *@param keyLen          解密密钥长度，保留参数，为0
     *@param pKeyData        解密密钥数据，保留参数，为null
     *@param sMech           算法标识，保留参数为null
     *@return 返回解密数据，null为出错
     */
    public byte[] RSADecrypt(int cipherDataLen,
        byte[] pCipherData, int keyLen, byte[] pKeyData, String sMech) {
    	// main feeds this the output of RSAEncrypt to decrypt it again in the same session.
    	return jni_RSADecrypt(cipherDataLen, pCipherData, keyLen, pKeyData, sMech);
    }

    /**
     *大数据量文件签名
     *@param sDataFileName 文件名
     *@param keyLen        签名密钥长度
     *@param pKeyData      签名密钥数据
     *@param sMech         签名算法，OCERTI_ALG_RSASHA1、OCERTI_ALG_RSAMD5
     *@return 返回签名数据，null为出错
     */
    public byte[] BigFileSign(String sDataFileName,
        int keyLen, byte[] pKeyData, String sMech) {
    	// Takes a file name rather than bytes, so the file is read on the native side and its
    	// content never enters the JVM.
    	return jni_BigFileSign(sDataFileName, keyLen, pKeyData, sMech);
    }

    /**
     *大数据量文件验签
     *@param sDataFileName 文件名
     *@param signedDataLen   签名数据长度
     *@param pSignedData     签名数据
     *@param keyLen          签名密钥长度，保留参数，为0
     *@param pKeyData        签名密钥数据，保留参数，为null
     *@param sMech           签名算法，OCERTI_ALG_RSASHA1、OCERTI_ALG_RSAMD5
     *@return 0为验证成功，其它为出错
     */
    public int BigFileVerify(String sDataFileName,
         int signedDataLen, byte[] pSignedData,
         int keyLen, byte[] pKeyData, String sMech) {
    	// Checks pSignedData against the file named by sDataFileName. main reuses the array
    	// returned by BigFileSign for the same file.
    	return jni_BigFileVerify(sDataFileName, signedDataLen, pSignedData, keyLen,
               pKeyData, sMech);
    }

    /**
     *大数据量文件加密
     *@param sDataFileName   待加密文件名
     *@param keyLen          加密密钥长度
     *@param pKeyData        加密密钥数据
     *@param sCipherFileName 加密后文件名
     *@param sMech           算法标识
     *@return 0为成功，其它为出错
     */
    public int BigFileEncrypt(String sDataFileName,
        int keyLen, byte[] pKeyData, String sCipherFileName, String sMech) {
    	// Writes the ciphertext to sCipherFileName and returns only a status code. In main the key
    	// comes from GenerateKey.
    	return jni_BigFileEncrypt(sDataFileName, keyLen, pKeyData, sCipherFileName, sMech);
    }

    /**
     *大数据量文件解密
     *@param sCipherFileName   待解密文件名
     *@param keyLen            解密密钥长度
     *@param pKeyData          解密密钥数据
     *@param sDataFileName     解密后文件名
     *@param sMech             算法标识
     *@return 0为成功，其它为出错
     */
    public int BigFileDecrypt(String sCipherFileName,
        int keyLen, byte[] pKeyData, String sDataFileName, String sMech) {
    	// Decrypting with the same key and mechanism used by BigFileEncrypt should give back the
    	// original file content under sDataFileName.
    	return jni_BigFileDecrypt(sCipherFileName, keyLen, pKeyData, sDataFileName, sMech);
    }

    /**
     *数据加密
     *@param dataLen        待加密数据长度
     *@param pData          待加密数据
     *@param keyLen         密钥长度
     *@param pKeyData       密钥数据
     *@param sMech          算法标识
     *@return 返回加密数据，null为出错
     */
    public byte[] Encrypt(int dataLen, byte[] pData,
            int keyLen, byte[] pKeyData, String sMech) {
    	// Works in memory with a caller-supplied key. main uses the key from GenerateKey for this
    	// and for Decrypt, GenHmac and VerifyHmac.
    	return jni_Encrypt(dataLen, pData, keyLen, pKeyData, sMech);
    }

    /**
     *数据解密
     *@param cipherDataLen  待解密数据长度
     *@param pCipherData    待解密数据
     *@param keyLen         密钥长度
     *@param pKeyData       密钥数据
     *@param sMech          算法标识
     *@return 返回解密数据，null为出错
     */
    public byte[] Decrypt(int cipherDataLen, byte[] pCipherData,
          int keyLen, byte[] pKeyData, String sMech) {
    	// Returns a new array. main assigns it back to data1, which replaces the original test
    	// data.
    	return jni_Decrypt(cipherDataLen, pCipherData, keyLen, pKeyData, sMech);
    }

    /**
     *生成HMAC
     *@param dataLen        源数据长度
     *@param pData          源数据
     *@param keyDataLen     HMAC的密钥长度
     *@param pKeyData       HMAC的密钥
     *@param sMech          算法标示
     *@return 返回HMAC，null为出错
     */
    public byte[] GenHmac(int dataLen, byte[] pData,
             int keyDataLen, byte[] pKeyData, String sMech) {
    	// The returned array is the HMAC that VerifyHmac expects as pHmac.
    	return jni_GenHmac(dataLen, pData, keyDataLen, pKeyData, sMech);
    }

    /**
     *验证HMAC
     *@param dataLen        源数据长度
     *@param pData          源数据
     *@param keyDataLen     HMAC的密钥长度
     *@param pKeyData       HMAC的密钥
     *@param sMech          算法标示
     *@return 0为成功，其它为出错
     */
    public int VerifyHmac(int dataLen, byte[] pData,
               int keyDataLen, byte[] pKeyData,
               int hmacLen, byte[] pHmac, String sMech) {
    	// The javadoc leaves out hmacLen and pHmac. They take the length and bytes of the HMAC
    	// being checked.
    	return jni_VerifyHmac(dataLen, pData, keyDataLen, pKeyData, hmacLen, pHmac, sMech);
    }

    /**
     *从证书中获取主题
     *@param sCertFileName 证书文件名
     *@return 返回主题，null为出错
     */
    public String GetDN(String sCertFileName) {
    	// main calls this with a null file name and uses the result as the DN for the LDAP
    	// lookups.
    	return jni_GetDN(sCertFileName);
    }

    /**
     *从证书中获取主题
     *@param certLen 证书长度
     *@param certData 证书二进制数据
     *@return 返回主题，null为出错
     */
    public String GetDNByCS(int certLen, byte[] certData) {
    	// Same result as GetDN, but taken from certificate bytes in memory instead of a file.
    	return jni_GetDNByCS(certLen, certData);
    }

    /**
     *ldap中是否存在该证书
     *@param sDN      证书主题
     *@param sLDAPIP  ldap服务器IP地址
     *@param iLDAPPort    ldap服务器端口
     *@return 返回查询结果
     */
    public int IfCertInLDAPByDN(String sDN, String sLDAPIP, int iLDAPPort) {
    	// main prints the int result without treating any value as an error.
    	return jni_IfCertInLDAPByDN(sDN, sLDAPIP, iLDAPPort);
    }

    /**
     *从ldap中获取证书
     *@param sDN        证书主题
     *@param sLDAPIP    ldap服务器IP地址
     *@param iLDAPPort  ldap服务器端口
     *@param sCertFileName  证书文件名
     *@return 返回证书数据，null为出错
     */
    public byte[] GetCertificate(String sDN, String sLDAPIP, int iLDAPPort, String sCertFileName) {
    	// The host and port arrive as separate arguments. main reads them from system properties.
    	return jni_GetCertificate(sDN, sLDAPIP, iLDAPPort, sCertFileName);
    }

    /**
     *从证书中获取密钥
     *@param sCertFileName 证书文件名
     *@return 返回密钥，null为出错
     */
    public byte[] GetKeyFromCert(String sCertFileName) {
    	// main calls this and discards the result.
    	return jni_GetKeyFromCert(sCertFileName);
    }

    /**
     *从证书中获取密钥
     *@param certLen 证书长度
     *@param certData 证书二进制数据
     *@return 返回密钥，null为出错
     */
    public byte[] GetKeyFromCertByCS(int certLen, byte[] certData) {
    	// The in-memory counterpart of GetKeyFromCert, with certLen given apart from the array.
    	return jni_GetKeyFromCertByCS(certLen, certData);
    }

    /**
     *生成密钥
     *@param sMech 算法标识
     *@return 返回key
     */
    public byte[] GenerateKey(String sMech) {
    	// The returned bytes serve directly as pKeyData in the symmetric file, data and HMAC
    	// calls.
    	return jni_GenerateKey(sMech);
    }

    /**
     *根据口令生成密钥
     *@param pass 口令
     *@return 返回key
     */
    public byte[] GenerateKeyByPass(String pass) {
    	// Derives a key from a password string instead of generating a random one.
    	return jni_GenerateKeyByPass(pass);
    }

    /**
     *获取签名证书
     *@return 返回证书
     */
    public byte[] getSignCert() {
    	// Takes no arguments, so the certificate comes from whatever the native side loaded, such
    	// as the certificate file given to ocerti_start.
    	return jni_getSignCert();
    }

    /**
     *获取加密证书
     *@return 返回证书
     */
    public byte[] getEncryptCert() {
    	// The counterpart of getSignCert for the encryption certificate. main treats null as an
    	// error.
    	return jni_getEncryptCert();
    }


    /**
     *获取证书过期时间
     *@return 过期时间
     */
    public String getExpire() {
    	// Returns a String, not a date type. main prints it unchanged.
    	return jni_getExpire();
    }

    /**
     *获取错误信息
     *@param errcode 错误码
     *@return 错误信息
     */
    public String ocerti_geterrmsg(int errcode) {
    	// Turns a code, such as one from ocerti_getErrCode or a nonzero return value, into a
    	// message string.
    	return jni_ocerti_geterrmsg(errcode);
    }

    /**
     *获取错误码
     *@return 错误码
     */
    public int ocerti_getErrCode() {
    	// main calls this after a failed call to report why it failed.
    	return jni_ocerti_getErrCode();
    }
    
    /**
     * Base64-encodes the platform-default-charset bytes of in and returns the result as a String,
     * with = padding on any last group that is not full. The inlen argument is not read in the
     * body.
     */
    public String B64Encode(String in, long inlen) {
        // The standard Base64 alphabet, in which a character's index is its 6-bit value.
        String base64str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        byte[] BASE64 = base64str.getBytes();

        byte[] inbuf = in.getBytes();
        // The size allows one extra 4-character group for the leftover bytes, plus one byte for
        // the trailing 0. For 4 input bytes it is (1+1)*4+1 = 9, and 8 of them are used.
        byte[] outbuf = new byte[(inbuf.length/3 + 1) * 4 + 1]; //多一个0，便于返回String

        int inpos = 0;
        int outpos = 0;
        long remainder = 0;

        // 编码是从数组前端开始
        // 将编码数据分成三字节的组进行编码，对于组中不足三字节的部分补坐标0进行编码
        remainder = inbuf.length % 3;
        inpos = 0;
        outpos = 0;
        // Stops before the one or two leftover bytes, so inpos+2 never goes past the array for
        // full groups.
        while (inpos < inbuf.length-remainder) {
            // Each 3-byte group splits into four 6-bit indexes. For example, 0x4D 0x61 0x6E gives
            // 19, 22, 5 and 46, which is "TWFu". The masks also drop the sign extension of bytes
            // at 0x80 and above.
            outbuf[outpos+0] = BASE64[(inbuf[inpos+0] & 0xfc) >> 2];
            outbuf[outpos+1] = BASE64[((inbuf[inpos+0] & 3) << 4)
                    | ((inbuf[inpos+1] & 0xf0) >> 4)];
            outbuf[outpos+2] = BASE64[((inbuf[inpos+1] & 0xf) << 2)
                    | ((inbuf[inpos+2] & 0xc0) >> 6)];
            outbuf[outpos+3] = BASE64[(inbuf[inpos+2] & 0x3f)];

            inpos += 3;
            outpos += 4;
        }
            
        // 对于组中仍然有一个字节的情况
        if (remainder == 1) {
            // One leftover byte gives two characters and two '='. For example, 0x4D gives index 19
            // and (1<<4) = 16, so "TQ==".
            outbuf[outpos+0] = BASE64[(inbuf[inpos+0] & 0xfc) >> 2];
            outbuf[outpos+1] = BASE64[((inbuf[inpos+0] & 3) << 4)];
            outbuf[outpos+2] = '=';
            outbuf[outpos+3] = '=';
            outpos += 4;
        }
        // 对于组中仍然有二个字节的情况
        else if (remainder == 2) {
            // Two leftover bytes give three characters and one '='. For example, 0x4D 0x61 gives
            // 19, 22 and (1<<2) = 4, so "TWE=".
            outbuf[outpos+0] = BASE64[(inbuf[inpos+0] & 0xfc) >> 2];
            outbuf[outpos+1] = BASE64[((inbuf[inpos+0] & 3) << 4)
                    | ((inbuf[inpos+1] & 0xf0) >> 4)];
            outbuf[outpos+2] = BASE64[((inbuf[inpos+1] & 0xf) << 2)];
            outbuf[outpos+3] = '=';
            outpos += 4;
        }

        // 返回值,编码后字符数据串长度
        outbuf[outpos] = 0; //便于返回String
        // The buffer is turned into a String with the default charset, trailing zero bytes
        // included. The substring then cuts it back to the outpos encoded characters.
        String outstr = new String(outbuf);
        return outstr.substring(0, outpos);
    }

    /**
     * Decodes Base64 text into bytes and returns them as a String in the platform default charset.
     * It returns an empty String when the input is empty, its length is not a multiple of 4, any
     * character is outside the alphabet, or the padding is malformed.
     */
    public String B64Decode(String in) {
        String base64str = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        byte[] BASE64 = base64str.getBytes();

        byte[] inbuf = in.getBytes();
        // Four characters decode to at most three bytes, so a buffer as long as the input is
        // always big enough.
        byte[] outbuf = new byte[inbuf.length];

        // Empty input gives an empty result right away, before any length or character checks.
        if (inbuf.length == 0) {
            return new String();
        }

        // Input must come in whole 4-character groups. For example, a 6-character string is
        // rejected here.
        if ((inbuf.length % 4) != 0) {
            return new String();
        }

        int inpos = 0;
        int outpos = 0;
        int state = 0;
        byte ch = 0;

        inpos = 0;
        outpos = 0;
        for (inpos = 0; inpos < inbuf.length; inpos++) {
            ch = inbuf[inpos];
            // Stops at the first '=' or zero byte. ch keeps that value so that the padding checks
            // after the loop can see how decoding ended.
            if ((ch == '=') || (ch == 0)) {
                break;
            }

            boolean findflag = false;
            int pos = 0;
            // A linear search of the alphabet. When a match is found, pos is the character's 6-bit
            // value from 0 to 63.
            for (pos = 0; pos < 64; pos++) {
                if (ch == BASE64[pos]) {
                     findflag = true;
                     break;
                }
            }
            // Any byte that is not in the alphabet, including a space or a newline inside the
            // data, rejects the whole input.
            if (findflag == false) {
                return new String();
            }

            // state counts how many characters of the current 4-character group have been used.
            // Each state adds bits to outbuf[outpos] and starts the next byte. Tracing "TWFu" with
            // 19, 22, 5 and 46 gives 76|1 = 0x4D, 96|1 = 0x61 and 64|46 = 0x6E.
            switch (state) {
            case 0:
                // The first character supplies the top six bits of a byte. outpos does not move,
                // because the byte is finished only by the next character.
                outbuf[outpos+0] = (byte) (pos << 2);
                state = 1;
                break;
            case 1:
                // The cast to byte keeps the low eight bits, and the low four bits of pos start
                // the next byte.
                outbuf[outpos+0] = (byte) (outbuf[outpos + 0] | (pos >> 4));
                outbuf[outpos+1] = (byte) ((pos & 0xf) << 4);
                outpos = outpos + 1;
                state = 2;
                break;
            case 2:
                outbuf[outpos+0] = (byte) (outbuf[outpos+0] | (pos >> 2));
                outbuf[outpos+1] = (byte) ((pos & 3) << 6);
                outpos = outpos + 1;
                state = 3;
                break;
            case 3:
                // The fourth character fills the last six bits, which completes three bytes, and
                // state returns to 0 for the next group.
                outbuf[outpos+0] = (byte) (outbuf[outpos+0] | pos);
                outpos = outpos + 1;
                state = 0;
                break;
            default:
            }
        }

        // Checks the padding. An '=' at the start of a group or after only one character is
        // invalid. After two characters it must be followed by a second '='. After three
        // characters, every byte that follows must be 0 or a space.
        if (ch == '=') {
            switch (state) {
            case 0: // 标示值数应为4的整数倍
            case 1: // 最后一个=左面至少应该还要有一个口令值。
                return new String();
            case 2: // 最后一个=左面的口令值应该为后面的两个=提供6个0位。
                // 对应值的x0还要求为0
                if ((inpos < inbuf.length) && (inbuf[inpos+1] == '=')) {
                    break;
                } else {
                    return new String();
                }
            case 3: // 最后一个=左面的口令值应该为后面的一个=提供4个0位。
                    // 对应值的xx0还要求为0
                for (inpos += 1; inpos < inbuf.length; inpos++) {
                    if ((inbuf[inpos] != 0) && (inbuf[inpos] != ' ')) {
                        return new String();
                    }
                }
                break;
            default:
            }
        } else // 如果不以=结束，应该标示值数为4的整数倍

        {
            // The loop ended without seeing '=', so the last group must be complete. A leftover
            // state means characters were left over.
            if (state != 0) {
                return new String();
            }
        }

        // 返回值,解码后字节串长度(即原输入数据串长度)
        return new String(outbuf, 0, outpos);
    }

    /**
     * Converts s to bytes in the default charset and passes s.length() as the number of bytes to
     * print.
     */
    public static void printstream(String prom, String s) {
        printstream(prom, s.getBytes(), s.length());
    }

    /**
     * Prints prom on its own line, then each of the first len bytes as two lowercase hex digits
     * followed by a space, with a line break after every 16 bytes. The last line ends without a
     * line break unless len is a multiple of 16.
     */
    public static void printstream(String prom, byte[] s, int len) {
        System.out.print(prom + "\n");
        int n = len;
        for (int i = 0; i < n; i++) {
            // Casting a negative byte to char sign-extends it, but the 0x0f masks below keep only
            // its low eight bits. For example, a byte of -1 prints as "ff".
            char ch = (char) s[i];
            int hi = (ch >> 4) & 0x0f;
            int lo = (ch >> 0) & 0x0f;
            // Maps a nibble to its digit. For 0x3A, hi is 3, giving '3', and lo is 10, giving 'a'.
            hi = (hi < 10)?('0' + hi): ('a' + hi - 10);
            lo = (lo < 10)?('0' + lo): ('a' + lo - 10);
            String sa = (String.valueOf((char) hi) + String.valueOf((char) lo));
            System.out.print(sa + " ");
            if ((i + 1) % 16 == 0) {
                System.out.print("\n");
            }
        }
    }

    /**
     * Runs each wrapper in turn as numbered steps that print their results. A failure in steps 1
     * to 3 ends the run, and steps 2 and 3 call ocerti_stop before returning. Later failures only
     * print the error code.
     */
    public static void main(String[] args) throws IOException {
byte[] sign;
int ret;
byte[] cipher;
byte[] key;
    
System.out.println("=============== 01 ocerti_start");
        ocerti oci = new ocerti();
        // Passes a PKCS#11 library path and its password, slot 0 with isToken 0, and a .pfx
        // certificate file in the working directory with that file's password.
        ret = oci.ocerti_start("/usr/lib/libpkcs11.so", "Abcd1234", 0, 0, "mer.pfx", "123456");
        if (ret != 0) { 
            System.out.println("ocerti.ocerti_start() error:" + ret);
            return;
        }
        System.out.println("ocerti.ocerti_start() ok");

System.out.println("=============== 02 Sign");
      byte[] data1 = new byte[15];
      // The test data is the 15 bytes 0 to 14.
      for (byte i = 0; i< 15; i++) {
         data1[i]=i;
      }
        int datalen = data1.length;
        System.out.println("data len=" + data1.length);
        
        // The javadoc marks the key and mechanism as reserved, so keyLen is 0 and the rest are
        // null.
        sign = oci.Sign(datalen, data1, 0, null, null);
        if (sign == null) {
            System.out.println("sign error:");
            oci.ocerti_stop();   
            return; 
        } 
        System.out.println("sign ok!");
        System.out.println("sign.len=" + sign.length);
        
System.out.println("=============== 03 Verify");
        ret = oci.Verify(datalen, data1, sign.length, sign, 0, null, null);
        if (ret != 0) {
            System.out.println("verify error:" + ret);
            oci.ocerti_stop();   
            return;
        }
        System.out.println("verify ok");
        
System.out.println("=============== 04 RSAEncrypt");
        // Encrypts the same 15 bytes that were signed in step 2.
        cipher = oci.RSAEncrypt(datalen, data1, 0, null, null);
        if (cipher == null) {
            System.out.println("RSAEncrypt error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("RSAEncrypt ok");
            System.out.println("cipher len=" + cipher.length);
        }


System.out.println("=============== 05 RSADecrypt");
        // Decrypts the ciphertext from step 4 to check the round trip.
        byte[] outdata = oci.RSADecrypt(cipher.length, cipher, 0, null, null);
        if (outdata == null) {
            System.out.println("RSADecrypt error:" + oci.ocerti_getErrCode());
        } else { 
            System.out.println("RSADecrypt ok");
            System.out.println("outdata len=" + outdata.length);
        }

System.out.println("=============== 06 BigFileSign");
        String filename = new String("testenc.txt");
        // Signs the file testenc.txt, read from the working directory.
        sign = oci.BigFileSign(filename, 0, null, null);
        if (sign == null) {
            System.out.println("BigFileSign error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("BigFileSign ok");
            System.out.println("sign len=" + sign.length);
        }

System.out.println("=============== 07 BigFileVerify");
        ret = oci.BigFileVerify(filename, sign.length, sign, 0, null, null);
        if (ret != 0) {
            System.out.println("BigFileVerify error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("BigFileVerify ok");
        }


System.out.println("=============== 08 GenerateKey");
        key = oci.GenerateKey(null);
        if (key == null) {
            System.out.println("GenerateKey error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("GenerateKey ok");
            System.out.println("key len=" + key.length);
        }

System.out.println("=============== 09 BigFileEncrypt");
        String cipherfile = new String("cipherfile.bin");
        // The key from step 8 is used again in steps 9 to 14.
        ret = oci.BigFileEncrypt(filename, key.length, key, cipherfile, null);
        if (ret != 0) {
            System.out.println("BigFileEncrypt error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("BigFileEncrypt ok");
        }

System.out.println("=============== 10 BigFileDecrypt");
        String outfile = new String("testenc.txt.out");
        // Decrypts the output of step 9 into a separate file, so it can be compared with
        // testenc.txt.
        ret = oci.BigFileDecrypt(cipherfile, key.length, key, outfile, null);
        if (ret != 0) {
            System.out.println("BigFileDecrypt error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("BigFileDecrypt ok");
        }

System.out.println("=============== 11 Encrypt");
        cipher = oci.Encrypt(data1.length, data1, key.length, key, null);
        if (cipher == null) {
            System.out.println("Encrypt error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("Encrypt ok");
            System.out.println("cipher len=" + cipher.length);
        }

System.out.println("=============== 12 Decrypt");
        // data1 now holds the decrypted bytes, so steps 13 and 14 compute the HMAC over those
        // bytes.
        data1 = oci.Decrypt(cipher.length, cipher, key.length, key, null);
        if (data1 == null) {
            System.out.println("Decrypt error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("Decrypt ok");
            System.out.println("data len=" + data1.length);
        }

System.out.println("=============== 13 GenHmac");
        byte[] mac = oci.GenHmac(data1.length, data1, key.length, key, null);
        if (mac == null) {
            System.out.println("GenHmac error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("GenHmac ok");
            System.out.println("mac len=" + mac.length);
        }

System.out.println("=============== 14 VerifyHmac");
        // Checks the HMAC from step 13 against the same data and key.
        ret = oci.VerifyHmac(data1.length, data1, key.length, key, mac.length, mac, null);
        if (ret != 0) {
            System.out.println("VerifyHmac error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("VerifyHmac ok");
        }


System.out.println("=============== 15 GetDN");
        // The DN read here is the input for steps 16 and 17.
        String dn = oci.GetDN(null);
        System.out.println("dn=[" + dn + "]");


System.out.println("=============== 16 IfCertInLDAPByDN");
        // The LDAP host and port come from the ldapServerName and ldapServerPort system
        // properties. Integer.getInteger falls back to 389 when the property is missing or not a
        // valid integer.
        ret = oci.IfCertInLDAPByDN(dn, System.getProperty("ldapServerName", "203.0.113.10"), Integer.getInteger("ldapServerPort", 389));
        System.out.println("ret=[" + ret + "]");

System.out.println("=============== 17 GetCertificate");
        byte[] cert = oci.GetCertificate(dn, System.getProperty("ldapServerName", "203.0.113.10"), Integer.getInteger("ldapServerPort", 389), null);
        if (cert == null) {
            System.out.println("GetCertificate error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("GetCertificate ok");
            System.out.println("cert len=" + cert.length);
        }

System.out.println("=============== 18 getSignCert");
        cert = oci.getSignCert();
        if (cert != null) {
            System.out.println("getSignCert ok");
            System.out.println("cert.len=" + cert.length);
        } else {
            System.out.println("getSignCert error:" + oci.ocerti_getErrCode()); 
        }

System.out.println("=============== 19 getEncryptCert");
        byte[] enccert = oci.getEncryptCert();
        if (enccert == null) {
            System.out.println("getEncryptCert error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("getEncryptCert ok");
            System.out.println("enccert.len=" + enccert.length);
        }

System.out.println("=============== 20 GetKeyFromCert");
        // The result is not kept. This step only shows that the call runs.
        oci.GetKeyFromCert(null);

System.out.println("=============== 21 GenerateKeyByPass");
        byte[] passkey = oci.GenerateKeyByPass("Abcd1234");
        if (passkey == null) {
            System.out.println("GenerateKeyByPass error:" + oci.ocerti_getErrCode()); 
        } else { 
            System.out.println("GenerateKeyByPass ok");
            System.out.println("passkey.len=" + passkey.length);
        }

System.out.println("=============== 22 getExpire");
        String expireDate = oci.getExpire();
        if (expireDate != null) {
            System.out.println("expire date = [" + expireDate + "]");
        } else {
            System.out.println("getExpire err:" + oci.ocerti_getErrCode()); 
        }

System.out.println("=============== 23 getErrCode");
        // Reads the error code once more after all the steps have run.
        int errcode = oci.ocerti_getErrCode();
        System.out.println("errcode=[" + errcode + "]");

System.out.println("=============== 24 ocerti_stop");
        // Ends the native service opened in step 1.
        oci.ocerti_stop();
        
        
System.out.println("\nmain end");        
    }
}
