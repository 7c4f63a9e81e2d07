/*
 * Command-line driver that takes the INI path from the first argument or a built-in default,
 * builds a CertController and passes a sample string to encryptAndSignDataToBank.
 */
package com.talvorio.mer.api;

public class test {
    public static void main(String args[]){
        String orderinfo = "aaa";
        String iniFile = args.length > 0 ? args[0] :
                "D:\\HXPG\\test\\Hxpg_Mer\\config\\hxpgcert.ini";
        String sendToBankData = null;
        try{
        	//初始化证书加密实例
            CertController encrypt = new
                    CertController(iniFile);
           //对报文进行签名和加密，输出加密后的结果
             sendToBankData=encrypt.encryptAndSignDataToBank(orderinfo);
        }catch(Exception e){
            // Any exception from construction or from the call ends here with only this message
            // printed.
            System.out.println("*****加密出错!!!*****");
        }
    }
}
