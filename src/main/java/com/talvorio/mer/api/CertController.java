/*
 * Builds a hex message for the bank from merchant text, and checks the bank's signed replies,
 * using an ocerti session configured from an INI file whose path the constructor stores.
 * encryptAndSignDataToBank starts the session with the merchant PFX and rejects an expired
 * certificate, plus one unknown to LDAP when configured. It then makes a DES key, signs an HMAC of
 * the text, DES-encrypts text plus signature, RSA-encrypts the DES key with the bank certificate's
 * key, and joins four lengths and three hex blocks. decryptAndVerifySignData splits a hex reply
 * into signature and text, and returns the text only when the bank key verifies it. Each call
 * opens and stops its own ocerti session, and the only instance state either method reads is the
 * INI path.
 */
package com.talvorio.mer.api;

import com.calvirio.ocerti;

import java.io.ByteArrayOutputStream;

public class CertController {

    /**
     * Path of the INI file read for every setting. It stays empty unless the String constructor
     * sets it, and encryptAndSignDataToBank treats empty or blank as a configuration error.
     */
    private String CERT_INIT_FILE="";
    static final int ALGTHRIM = 0;

    ByteArrayOutputStream bankCert=null;  //保存银行证书内容
    byte[] bankCertContext=null;          //保存银行证书内容

    /**
     * Neither argument is stored, so CERT_INIT_FILE keeps its empty default and
     * encryptAndSignDataToBank on such an instance returns null at its INI-path check.
     */
    public CertController(byte[] merchant,String pwd) throws Exception{

    }

    /**
     * 指定证书配置文件路径
     * @param iniFilePath
     */
    public CertController(String iniFilePath) throws Exception{
        // Only the path is kept. The file itself is first read inside an encrypt or verify call.
        this.CERT_INIT_FILE = iniFilePath;
    }

    /**
     * <hr>
     * 加密签名 <br>
     * 商户端到银行端
     * <hr>
     *
     * @param srcData the src data
     * @return HEX(4个长度字段) + HEX(RSA密文) + HEX(DES密文) + HEX(商家证书)
     */
    public String encryptAndSignDataToBank(String srcData) throws Exception{

        // Holds the status from ocerti_start and later from IfCertInLDAPByDN. Zero means success
        // for both, and any other value ends the call with null.
        int ret = 0;

        // A null or whitespace-only source is refused before any configuration is read, so it is
        // reported only on standard output.
        if(srcData==null||srcData.trim().equals("")) {
            System.out.println("####商家提交了非法数据!####");
            return null;
        }
        //get Crt/key path & password from cert init file

        if((CERT_INIT_FILE==null)||(CERT_INIT_FILE.trim().equals(""))) {
            System.out.println("####商家INI配置文件为空!####");
            return null;
        }

        // The Printer is built from the INI path outside the try, so an exception from it leaves
        // the method instead of becoming null.
        Printer printer = new Printer(CERT_INIT_FILE);
        printer.printWorkLog("******************************************");
        printer.printWorkLog("########[商家端加密/签名开始]#############");
        System.out.println("########[商家端加密/签名开始]#############");
        // This is the byte length under the platform default charset, not the character count, so
        // it is larger for non-ASCII text. The same number sizes the HMAC input, the source part
        // of the DES plaintext and the fourth header field, so every srcData.getBytes() call below
        // must yield these same bytes.
        int sourceDataLen = srcData.getBytes().length;

        // Stays null unless every step through the final hex join succeeds. It is the method's
        // only non-null return.
        String outPutData = null;

        try {

            /**################################################################################################
             **################################################################################################
             ** 第一步：初始化TWS，调用ocerti对象中的ocerti_start函数加载商家证书公钥私钥，引用证书的DN
             **################################################################################################
             **################################################################################################
             */
            ocerti oci = new ocerti();

            String lib = "";

            // A value of W in any case, with surrounding spaces, selects the .dll library, and any
            // other value selects the .so library. If the lookup yields null, trim throws and the
            // catch turns that into a null return.
            String OS = CertUtil.getIniFileProp(CERT_INIT_FILE, "OS");
            //说明: 程序在windows下面运行还是在unix/linux下面运行

            if (OS.trim().toUpperCase().equals("W"))
                //在windows下面运行
                lib = "dapkcs11.dll";
            else
                //在unix/linux下面运行
                lib = "libpkcs11.so";

            String IS_LOG = CertUtil.getIniFileProp(CERT_INIT_FILE, "IS_LOG");

            // IS_LOG is applied only now, after the two banner lines above have already gone to
            // the work log.
            printer.setIsLog(IS_LOG);
            printer.printWorkLog("####应用服务器所在操作系统:[W:windows;U:unix] = ["+OS+"]####");

            //商家证书(pfx格式,含私钥的证书)
            String merCertPfx = CertUtil.getIniFileProp(CERT_INIT_FILE, "MerPfxCertName");
            //说明: 商家pfx的密码
            String password = CertUtil.getIniFileProp(CERT_INIT_FILE, "MerPfxCertPassword");

            printer.printWorkLog("####商家证书 = ["+merCertPfx+"]####");
            printer.printWorkLog("####商家证书密码 = [******]####");

            // Opens the session that loads the merchant PFX with its password, and every later oci
            // call depends on it. Once it succeeds, each checked failure path below calls
            // ocerti_stop before returning.
            ret = oci.ocerti_start(lib, "Abcd1234", 0, 0, merCertPfx,password);

            if (ret != 0) {
                printer.printErrorLog("####商家端证书初始化出错,返回码ret=["+ret+"]####");
                return null;
            }

            printer.printWorkLog("####商家端证书初始化成功!####");

            /**################################################################################################
             **################################################################################################
             ** 第二步：获取证书有效期,检测证书是否有效
             **################################################################################################
             **################################################################################################
             */

            //获取商家证书的有效期,检测商家证书是否有效
            String expireDate = oci.getExpire();

            if (expireDate == null) {
                printer.printErrorLog("####获取商家端证书有效期异常!####");
                printer.printErrorLog("####getExpire 错误码:["+oci.ocerti_getErrCode()+"]####");

                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####商家端证书证书过期日期:["+expireDate+"]####");

            // Dashes are removed so the expiry can be parsed as a single long. Any other non-digit
            // character makes parseLong throw, which the catch turns into null.
            String expireDateNum = UT.strReplace(expireDate, "-", "");

            // The test is strictly less-than, so an expiry value equal to the one from
            // UT.getSysDate() still passes.
            if (Long.parseLong(expireDateNum) < Long.parseLong(UT.getSysDate())) {
                printer.printErrorLog("####商家端证书已经过期!####");
                printer.printErrorLog("####过期日:["+expireDate+"]####");
                oci.ocerti_stop();
                return null;
            }

            /**################################################################################################
             **################################################################################################
             ** 第三步：按配置到LDAP服务器认证商家证书
             **################################################################################################
             **################################################################################################
             */

            //需要到LDAP服务器对商家证书进行认证的话.

            String isAuthFromLdap = CertUtil.getIniFileProp(CERT_INIT_FILE, "isAuthFromLdap");

            // The LDAP check runs only when the value is exactly Y after trimming, so lowercase y
            // or any other value skips it. A null value throws and ends in the catch.
            if(isAuthFromLdap.trim().equals("Y")) {

                printer.printWorkLog("########开始证书验证!!!########");

                // The DN read from the session is what IfCertInLDAPByDN searches for on the
                // configured server.
                String dn = oci.GetDN(null);

                printer.printWorkLog("####商家端证书证书DN:["+dn+"]####");

                // A non-numeric ldapServerPort makes parseInt throw, which ends the whole call
                // with null rather than skipping the LDAP check.
                int ldapServerPort = Integer.parseInt(CertUtil.getIniFileProp(CERT_INIT_FILE, "ldapServerPort"));

                String ldapServerIP = CertUtil.getIniFileProp(CERT_INIT_FILE, "ldapServerName");

                ret = oci.IfCertInLDAPByDN(dn, ldapServerIP, ldapServerPort);
                if (ret != 0) {
                    int errcode = oci.ocerti_getErrCode();
                    printer.printErrorLog("####证书LDAP认证失败,错误码=["+errcode+"]####");
                    oci.ocerti_stop();
                    return null;
                }
            }
            /**################################################################################################
             **################################################################################################
             ** 第四步：获取商家签名证书
             **################################################################################################
             **################################################################################################
             */

            //获取商家证书
            byte[] merCert = oci.getSignCert(); //获取商家签名证书

            // This certificate is appended as the last hex block of the output, and its length is
            // the third header field.
            if (merCert == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####获取环境中的商家证书出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####商家端证书大小:["+merCert.length+"]####");
            // The full certificate hex goes to the work log. Further down, the DES key is masked,
            // while the HMAC, signature and both ciphertexts are logged in hex.
            printer.printWorkLog("####商家端证书内容:["+CertUtil.bytesToHex(merCert)+"]");

            /**################################################################################################
             **################################################################################################
             ** 第五步：产生DES KEY
             **################################################################################################
             **################################################################################################
             */

            byte[] key = oci.GenerateKey(ocerti.OCERTI_ALG_DES);

            // The DES key serves twice: as the HMAC key in the next step, and as the cipher key
            // for source plus signature. It leaves the method only in RSA-encrypted form.
            if (key == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####产生DES KEY出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####DES KEY数据大小:["+key.length+"]");
            printer.printWorkLog("####DES KEY数据:[******]");

            /**################################################################################################
             **################################################################################################
             ** 第六步：生成HASH信息(SHA1HMAC算法)
             **################################################################################################
             **################################################################################################
             */

            byte[] hMac = oci.GenHmac(sourceDataLen,srcData.getBytes(),key.length,key,ocerti.OCERTI_ALG_SHA1HMAC);

            // The HMAC covers the raw source bytes and is keyed with the DES key. This HMAC, not
            // the source itself, is what gets signed next.
            if (hMac == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####HASH出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####HASH数据大小:["+hMac.length+"]");
            printer.printWorkLog("####HASH数据:["+CertUtil.bytesToHex(hMac)+"]");

            /**################################################################################################
             **################################################################################################
             ** 第七步：用商家证书私钥签名
             **################################################################################################
             **################################################################################################
             */

            byte[] signData = oci.Sign(hMac.length,hMac,0,null,ocerti.OCERTI_ALG_RSASHA1);

            // The signature is made with RSA-SHA1 using the merchant key loaded by ocerti_start.
            // Its length is not written to the header on its own.
            if (signData == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####签名出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####签名后数据大小:["+signData.length+"]");
            printer.printWorkLog("####签名后数据:["+CertUtil.bytesToHex(signData)+"]");


            /**################################################################################################
             **################################################################################################
             **第八步：用DES密钥加密(原文和签名信息)
             **################################################################################################
             **################################################################################################
             */

            byte[] pContext = new byte[sourceDataLen + signData.length];
            // The DES plaintext is the source bytes followed directly by the signature, with no
            // separator. For a 5-byte source and a 128-byte signature it is 133 bytes, with the
            // signature at offset 5, and only the header's source length marks that boundary.
            CertUtil.copyarray(srcData.getBytes(), 0, pContext, 0, sourceDataLen);
            // Writes the signature starting at sourceDataLen, right after the last source byte, so
            // pContext has no unused bytes.
            CertUtil.copyarray(signData, 0, pContext, sourceDataLen, signData.length);

            //用DES加密
            byte[] desEncrypteData = oci.Encrypt(pContext.length, pContext, key.length, key, ocerti.OCERTI_ALG_DES);

            if (desEncrypteData == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####DES加密出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####DES加密后数据大小:["+desEncrypteData.length+"]");
            printer.printWorkLog("####DES加密后数据:["+CertUtil.bytesToHex(desEncrypteData)+"]");

            /**################################################################################################
             **################################################################################################
             **第九步：用发卡行的公钥证书加密DES密钥
             **################################################################################################
             **################################################################################################
             */

            //获取银行证书公钥
            String bankCertName = CertUtil.getIniFileProp(CERT_INIT_FILE, "BankCert");

            // The public key is taken from the certificate named by the BankCert entry, not from
            // the merchant certificate loaded at start.
            byte[] pubkey = oci.GetKeyFromCert(bankCertName);

            if (pubkey == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####获取商家证书公钥出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####商家证书公钥大小:["+pubkey.length+"]####");

            //用银行证书加密, padding方式传null即使用默认填充
            byte[] rsaEncryptData = oci.RSAEncrypt(key.length,key,pubkey.length,pubkey,null);

            // The RSA ciphertext wraps only the DES key. Its length becomes the first header field
            // and its hex the first data block.
            if (rsaEncryptData == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####公钥证书加密出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####公钥加密后数据大小:["+rsaEncryptData.length+"]####");
            printer.printWorkLog("####公钥加密后数据:["+CertUtil.bytesToHex(rsaEncryptData)+"]");

            /**################################################################################################
             **################################################################################################
             **第十步：拼接数据并返回结果数据
             **################################################################################################
             **################################################################################################
             */
            //4个补齐为4位的长度(HEX): RSA密文长度+DES密文长度+签名证书长度+原文长度
            outPutData = CertUtil.StrtoHex(UT.strAlign('R', 4,
                    rsaEncryptData.length + "", '0')) //RSA公钥密文长度(HEX)
                    + CertUtil.StrtoHex(UT.strAlign('R', 4,
                    desEncrypteData.length + "", '0')) //DES加密数据密文长度(HEX)
                    + CertUtil.StrtoHex(UT.strAlign('R', 4,
                    merCert.length + "", '0')) //签名证书长度(HEX)
                    + CertUtil.StrtoHex(UT.strAlign('R', 4,
                    sourceDataLen + "", '0')); //原文数据长度(HEX)

            // The header holds, in this order, the RSA ciphertext length, DES ciphertext length,
            // merchant certificate length and source length. Each is passed through UT.strAlign
            // with 'R', 4 and '0', then hex-encoded by CertUtil.StrtoHex. The source length
            // describes bytes inside the DES block, since the source is never appended on its own.
            printer.printWorkLog("####前4+4+4+4的HEX数据:["+outPutData+"]####");

            //加上RSA临时密钥密文
            outPutData += CertUtil.bytesToHex(rsaEncryptData);

            //加上DES密文数据
            outPutData += CertUtil.bytesToHex(desEncrypteData);

            //加上商家证书
            outPutData += CertUtil.bytesToHex(merCert);

            // Dividing by two gives a byte count because hex uses two characters per byte. The
            // total covers the header plus the three blocks appended above, in the order RSA key,
            // DES data, certificate.
            printer.printWorkLog("####完成后的总数据长度:["+(outPutData.length()/2)+"]####");
            printer.printWorkLog("####完成全部加密步骤后的数据:["+outPutData+"]####");

            // On the success path the session is stopped after the last oci call, since building
            // the result string needs nothing more from it.
            oci.ocerti_stop();
        } catch (Exception ex) {
            // Any exception inside the try, including failed parses of INI values, ends in a
            // printed stack trace and a null return.
            ex.printStackTrace();
            return null;
        }

        printer.printWorkLog("########[商家端加密/签名完成]#############");
        printer.printWorkLog("*******************************************");
        System.out.println("########[商家端加密/签名完成]#############");

        // Reaching here means every step succeeded, so the result is non-null.
        return outPutData;
    }

    /**
     * *************************************************
     * 解密/验证数据 <br>
     * 银行返回数据
     * <hr>
     *
     * @param encryptedData 银行返回的加密数据
     * @return source data
     */

    public String decryptAndVerifySignData(String encryptedData) throws Exception {

        // Filled from the reply before any checks, but returned only if every later step succeeds,
        // and null otherwise.
        String plain = null;
        int ret = 0;

        /**************************************************************************************
         **************************************************************************************
         **第一步：获取原文数据
         **************************************************************************************
         **************************************************************************************
         */
        Printer printer = new Printer(CERT_INIT_FILE);
        printer.printWorkLog("########[商家端解密/验证开始]#############");
        printer.printWorkLog("*******************************************");
        try {
            //获取HEX密文长度
            int encryptedDataHexLen = encryptedData.getBytes().length;

            // A null reply makes getBytes throw, which the catch turns into a null return.
            printer.printWorkLog("####密文数据的HEX字节长度:["+encryptedDataHexLen+"]####");

            // Sixteen hex characters decode to eight bytes, exactly the two four-byte length
            // fields, so anything shorter cannot hold the header.
            if (encryptedDataHexLen < 16) {
                printer.printErrorLog("####密文的HEX长度< 16,非法数据!####");
                return null;
            }



            //将HEX转化为二进制数组
            byte[] encryptedDataByte = CertUtil.hexToBytes(encryptedData);


            //签名数据的长度
            byte signLenBytes[] = new byte [4];
            // Bytes 0 to 3 are read as text, so the first field is the signature length written as
            // decimal characters, not a binary integer.
            CertUtil.copyarray(encryptedDataByte,0,signLenBytes,0,4);

            // Header bytes "0128" give 128 here. Non-digit bytes make parseInt throw, and the
            // method then returns null from the catch.
            int iSignDataLen = Integer.parseInt(new String(signLenBytes));

            printer.printWorkLog("####签名数据大小:["+iSignDataLen+"]####");

            //原文数据的长度
            byte sourceLenBytes[] = new byte [4];
            // Bytes 4 to 7 hold the source length in the same decimal-text form.
            CertUtil.copyarray(encryptedDataByte,4,sourceLenBytes,0,4);

            int iSourceDataLen = Integer.parseInt(new String(sourceLenBytes));

            printer.printWorkLog("####原文数据大小:["+iSourceDataLen+"]####");

            //获取签名数据
            byte[] pSignData = new byte[iSignDataLen];
            // The signature starts right after the eight header bytes. A 128-byte signature spans
            // offsets 8 to 135.
            CertUtil.copyarray(encryptedDataByte,8,pSignData,0,iSignDataLen);

            printer.printWorkLog("####从总数据内容中获取到的签名数据:["+CertUtil.bytesToHex(pSignData)+"]####");

            //获取原文
            byte[] pSourceData = new byte[iSourceDataLen];
            // The source follows the signature, so in the same example a 5-byte source spans
            // offsets 136 to 140. No part of this reply is decrypted: the source arrives as plain
            // bytes.
            CertUtil.copyarray(encryptedDataByte,8+iSignDataLen,pSourceData,0,iSourceDataLen);

            printer.printWorkLog("####从总数据内容中获取到的原文数据:["+CertUtil.bytesToHex(pSourceData)+"]####");

            // Decodes with the platform default charset, the same default encryptAndSignDataToBank
            // uses for its byte counts.
            plain =new String (pSourceData);

            // A fresh session per call, set up with the same library choice, PFX and password as
            // in encryptAndSignDataToBank.
            ocerti oci = new ocerti();

            String lib = "";



            /**################################################################################################
             **################################################################################################
             ** 第二步：初始化TWS，调用ocerti对象中的ocerti_start函数加载商家证书公钥私钥，引用证书的DN
             **################################################################################################
             **################################################################################################
             */

            String OS = CertUtil.getIniFileProp(CERT_INIT_FILE, "OS");
            //说明: 程序在windows下面运行还是在unix/linux下面运行

            if (OS.trim().toUpperCase().equals("W"))
                //在windows下面运行
                lib = "dapkcs11.dll";
            else
                //在unix/linux下面运行
                lib = "libpkcs11.so";

            printer.setIsLog(CertUtil.getIniFileProp(CERT_INIT_FILE, "IS_LOG"));

            //商家证书(pfx格式,含私钥的证书)
            String merCertPfx = CertUtil.getIniFileProp(CERT_INIT_FILE, "MerPfxCertName");
            //说明: 商家pfx的密码
            String password = CertUtil.getIniFileProp(CERT_INIT_FILE, "MerPfxCertPassword");

            // Starting the session is what lets getExpire below reject an expired merchant
            // certificate, even though verification uses only the bank public key.
            ret = oci.ocerti_start(lib, "Abcd1234", 0, 0, merCertPfx, password);

            if (ret != 0) {
                printer.printErrorLog("####商家端证书初始化出错,返回码ret=["+ret+"]####");
                return null;
            }

            printer.printWorkLog("####商家端证书初始化成功!####");

            // The DN is only logged here, because this method has no LDAP check.
            String dn = oci.GetDN(null);

            printer.printWorkLog("####商家端证书证书DN:["+dn+"]####");

            /**################################################################################################
             **################################################################################################
             ** 第三步：获取证书有效期,检测证书是否有效
             **################################################################################################
             **################################################################################################
             */

            //获取商家证书的有效期,检测商家证书是否有效
            String expireDate = oci.getExpire();

            if (expireDate == null) {
                printer.printErrorLog("####获取商家端证书有效期异常!####");
                printer.printErrorLog("####getExpire 错误码:["+oci.ocerti_getErrCode()+"]####");

                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####商家端证书证书过期日期:["+expireDate+"]####");

            String expireDateNum = UT.strReplace(expireDate, "-", "");

            // Same strict less-than test as in encryptAndSignDataToBank, so a value equal to
            // UT.getSysDate() passes.
            if (Long.parseLong(expireDateNum) < Long.parseLong(UT.getSysDate())) {
                printer.printErrorLog("####商家端证书已经过期!####");
                oci.ocerti_stop();
                return null;
            }

            /**################################################################################################
             **################################################################################################
             ** 第四步：获取银行证书公钥
             **################################################################################################
             **################################################################################################
             */

            String bankCertName = CertUtil.getIniFileProp(CERT_INIT_FILE, "BankCert");

            // The signature is checked against the key from the BankCert certificate, so the reply
            // must be signed with the matching bank private key.
            byte[] pubkey = oci.GetKeyFromCert(bankCertName);

            if (pubkey == null) {
                int errcode = oci.ocerti_getErrCode();
                printer.printErrorLog("####获取银行证书公钥出错,错误码=["+errcode+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####银行证书公钥大小:["+pubkey.length+"]####");
            printer.printWorkLog("####银行证书公钥数据:["+CertUtil.bytesToHex(pubkey)+"]");


            /**################################################################################################
             **################################################################################################
             ** 第五步：以银行证书公钥验证签名信息
             **################################################################################################
             **################################################################################################
             */

            //验证签名信息

            ret = oci.Verify(iSourceDataLen,pSourceData,iSignDataLen,pSignData,pubkey.length,pubkey,ocerti.OCERTI_ALG_RSASHA1);

            // Verify runs over the raw source bytes with RSA-SHA1, not over an HMAC as on the
            // sending side. Any non-zero result discards plain.
            if (ret != 0) {
                printer.printErrorLog("####验证签名出错,错误码=["+ret+"]####");
                oci.ocerti_stop();
                return null;
            }

            printer.printWorkLog("####[验证签名成功]####");

            // Reached only after a zero Verify result, so plain is returned only for a reply whose
            // signature checked out.
            oci.ocerti_stop();
        } catch (Exception ex) {
            // Parse errors and any exception thrown by the ocerti calls end here with null.
            ex.printStackTrace();
            return null;
        }

        // Null on any failure above, otherwise the source text decoded from the reply.
        return plain;
    }
}
