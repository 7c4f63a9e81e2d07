/*
 * Static helpers for certificate messages: SHA1withRSA signature checks, Base64 encoding and
 * decoding that strips PEM certificate markers, little-endian conversion between int and bytes,
 * hex formatting, whole-file reads and writes, reading one key from a properties file, and a
 * six-digit random string. The methods share no state except the HEX digit table, which both hex
 * encoders and the hex decoder use. Printer calls getIniFileProp to find its log paths, and it
 * treats a null or empty result as "not configured".
 */
package com.talvorio.mer.api;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Properties;
import java.util.Base64;
import java.util.Random;

/**
 * <p>Description: 证书工具类 </p>
 */

public class CertUtil
{
	/**
	 * The index of each character equals its nibble value, so charAt encodes a nibble and indexOf
	 * decodes one.
	 */
	private static String HEX = "0123456789ABCDEF";

	public CertUtil()
	{
	}

	/**
	 * 证书验签,用以商家报文验签
	 * @param	sourceData 需验签的源报文
	 * @param   signData 签名后的加密结果
	 * @param	PubRsaKey 验签证书(公钥)
	 * @return	验签结果
	 */
	public static boolean verSignature(byte[] sourceData, byte[] signData, PublicKey PubRsaKey) throws Exception
	{
		String signatureAlgorithms = "SHA1WithRSA"; // 签名运算的method

        // Errors such as NoSuchAlgorithmException or an unsuitable key are not caught here; they
        // reach the caller through the throws clause.
        Signature signature = Signature.getInstance(signatureAlgorithms);

		signature.initVerify(PubRsaKey);
		signature.update(sourceData);

		// A signature that does not match gives false, while a malformed signature can throw
		// SignatureException instead.
		boolean result = signature.verify(signData);

		return result;
	}


	/**
	 * 对each byte进行编码，生成的密文长度变成原来的4/3，
	 * 输出为ASCII字符串
	 * @param source [byte[]]
	 * @return String
	 */
	public static String getBASE64(byte[] source)
	{
		if(source == null) return null;

		//使用BASE64编码器对byte[]进行编码
		String ret = Base64.getMimeEncoder().encodeToString(source);

		// The MIME encoder breaks its output into 76-character lines separated by CRLF; reading
		// the lines back and appending them gives one unbroken string, so 60 bytes become 80
		// characters with no line break.
		BufferedReader br = new BufferedReader(new StringReader(ret));
		StringBuffer sb = new StringBuffer();
		String line = new String();
		try
		{
			while ( (line = br.readLine()) != null)

			{
				sb.append(line);
			}
		}
		catch (Exception e)
		{
			return null;
		}
		// Prints the encoded length to standard output on every call.
		System.out.println("########BASE转码后的长度：[" + sb.length() + "]#######");
		return new String(sb);
	}

	/**
	 * 对each byte进行编码，生成的密文长度变成原来的4/3，
	 * 输出为ASCII字符串
	 * @param source [String]
	 * @return String
	 */
	public static String getBASE64(String source)
	{
		if(source == null) return null;

		// Unlike the byte[] overload, this keeps the MIME CRLF breaks and encodes with the default
		// charset, so input longer than 57 bytes yields multi-line output.
		return Base64.getMimeEncoder().encodeToString(source.getBytes());
	}
	/**
	 * 对BASE64密文解码，
	 * 生成的明文长度变成原来的3/4
	 * @param source [String]密文
	 * @return byte[] [byte[]]明文
	 */
	public static byte[] getFromBASE64(String source)
	{
		try
		{
			if (source == null)
			{
				return null;
			}
			// The begin marker is removed only when it is at the very start; the end marker and
			// everything after it are removed wherever they appear.
			String begin = "-----BEGIN CERTIFICATE-----";
			String end = "-----END CERTIFICATE-----";
			//除去开头的标识
			if (source.startsWith(begin))
			{
				source = source.substring(begin.length());
			}
			//除去结尾的标识
			int endAt = source.indexOf(end);
			if (endAt >= 0)
			{
				source = source.substring(0, endAt);
			}
			// The MIME decoder skips characters outside the Base64 alphabet, such as the line
			// breaks left around the markers.
			Base64.Decoder b64Decoder = Base64.getMimeDecoder();//get instance
			byte[] ret = b64Decoder.decode(source); //decode
			return ret;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.err.print("error!");
			// Any failure is printed and reported to the caller only as null.
			return null;
		}
	}

	/**
	 * 将byte数组转换成一个int，长度不超过8;
	 * 第0位为最低字节.
	 * @param source [byte[]]
	 * @return int
	 */
	public static int byte2Int(byte[] source)
	{
		if (source == null)
		{
			throw new IllegalArgumentException("byte array is null!");
		}
		if (source.length > 8)
		{
			throw new IllegalArgumentException("byte array size > 8 !");
		}

		int result = 0;
		// Walks from the highest index down, so byte 0 is shifted in last and becomes the lowest
		// byte: {0x01,0x02} gives 0x0201 = 513; with more than 4 bytes, only indexes 0 to 3 remain
		// in the int.
		for (int i = source.length - 1; i >= 0; i--)
		{
			result <<= 8;
			result |= (source[i] & 0xff);
		}
		return result;
	}


	/**
	 * 整型转换成byte
	 * @param x int
	 * @param size int
	 * @return byte[]
	 */
	public static byte[] int2Byte(int x, int size)
	{
		byte[] result = new byte[size];

		// Writes the lowest byte first, so int2Byte(513,2) gives {0x01,0x02}; >>= is an arithmetic
		// shift, so int2Byte(-1,6) gives six 0xFF bytes.
		for (int k = 0; k < size; k++)
		{
			result[k] = (byte) (x & 0xff);
			x >>= 8;
		}

		return result;
	}

	public static void copyarray(byte[] src, int start1,
								 byte[] dest, int start2, int size){
		int i;
		// Copies size bytes from src at start1 into dest at start2 onward; an index out of range
		// throws ArrayIndexOutOfBoundsException.
		for( i = start2  ; i < start2 + size ; i++){
			dest[i] = src[start1];
			start1++;
		}
	}

	public static String byte2hex(byte[] b) {
	     String hs="";
	 	 String stmp="";

	         for (int n=0;n<b.length;n++) {

	                 // Masking with 0xFF makes the byte unsigned, single digits get a leading zero
	                 // and colons separate the pairs, so {0x0A,(byte)0xFF} gives "0A:FF".
	                 stmp=(Integer.toHexString(b[n] & 0XFF));

	                 if (stmp.length()==1) hs=hs+"0"+stmp;

	                 else hs=hs+stmp;

	                 if (n<b.length-1)  hs=hs+":";
	         }
	     return hs.toUpperCase();
	}

	/**
	 * Gives the same result as bytesToHex: uppercase pairs with no separator.
	 */
	public static String HexBytesToStr(byte[] bytes)
	{
		String ret = "";
		for (int i = 0; i < bytes.length; i++)
		{
			ret += toHex_B(bytes[i]);
		}
		return ret;
	}

	public static String toHex_B(byte one)
	{
		byte[] bTmp = new byte[2];
		// Masking with 0xf0 before shifting keeps the sign bits out, so both indexes are 0 to 15;
		// (byte)0xA5 gives "A5".
		bTmp[0] = (byte)HEX.charAt( (one & 0xf0) >> 4);
		bTmp[1] = (byte)HEX.charAt(one & 15);
		String result = new String(bTmp);
		return result;
	}

	public static byte[] hexToBytes(String hex)
	{
		byte[] temp = _HexToBytes(hex);
		return temp;
	}

	public static String bytesToHex(byte[] bytes)
	{
		String ret = "";
		for (int i = 0; i < bytes.length; i++)
		{
			ret += toHex_B(bytes[i]);
		}
		return ret;
	}

	private static byte[] _HexToBytes(String hex)
	{
		// Uppercasing lets lowercase input match HEX; the length is halved with integer division,
		// so a trailing odd character is ignored.
		String _hex = hex.toUpperCase();
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < _hex.length() / 2; i++)
		{
			// For "A5", HH is 10<<4 = 0xA0 and HL is 5, so the OR stores 0xA5.
			byte HH = (byte) (HEX.indexOf(_hex.substring(2 * i, 2 * i + 1)) <<
							  4);
			byte HL = (byte) HEX.indexOf(_hex.substring(2 * i + 1,
					2 * i + 2));
			result[i] = (byte) (HH | HL);
		}
		return result;
	}

	//====================================== 对字符串  转Hex进行编码  ======================================
	public static String StrtoHex(String s)
	{
		String ret="";
		// Uses the default charset, so the output depends on the platform encoding; "AB" gives
		// "4142".
		byte[] temp = s.getBytes();
		for (int i = 0; i < temp.length; i++)
		{
			ret += toHex_B(temp[i]);
		}
		return ret;

	}


	/**=====================读取文件内容===========================*/
	public static ByteArrayOutputStream readFile(String fileName)
	{
		try
		{
			FileInputStream fileInStream = new FileInputStream(fileName);
			ByteArrayOutputStream fileByteStream = new ByteArrayOutputStream();
			int b = 0;
			// Copies the file one byte at a time; any failure is printed and null is returned.
			while ( (b = fileInStream.read()) != -1)
			{
				fileByteStream.write(b);
			}

			fileInStream.close();
			return fileByteStream;
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
		return null;
	}

	public static void writeFile(String fileName, byte[] obj)
	{
		try
		{
			// Creates or overwrites the file instead of appending to it.
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(obj);
			fos.close();
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	//获取属性文件中指定属性值
	public static String getIniFileProp(String PropFile, String PropName)
	{
		FileInputStream fs = null;
		Properties iniProps = null;
		String PropValue = "";

		try
		{
			try
			{
				iniProps = new Properties();

				fs = new FileInputStream(PropFile);
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				System.out.println("####获取INI文件路径出错!文件路径不存在!####");
				// Returns null when the file is missing, while other read errors fall through and
				// return the empty string.
				return null;
			}
			if (iniProps != null)
			{
				iniProps.clear();
			}
			iniProps.load(fs);
			// getProperty returns null for an absent key, so null means either a missing file or a
			// missing key.
			PropValue = iniProps.getProperty(PropName);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("####获取INI文件属性值[" +PropName + "]出错!####");
		}

		finally
		{
			try
			{
				//释放资源
				if (fs != null)
				{
					// Runs whether or not loading succeeded, so the file stream opened above is
					// always released.
					fs.close();
				}

				if (iniProps != null)
				{
					iniProps.clear();
				}
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		return PropValue;

	}


	public static String getRandom(){
		Random ran = new Random();
		// nextInt(999999) gives 0 to 999998; short results get another random number appended and
		// are then cut to six characters, so 42 followed by 731005 gives "427310".
		String s = String.valueOf(ran.nextInt(999999)) + "";
		while(s.length() < 6)
		{
			s+=ran.nextInt(999999)+"";

		}
		s = s.substring(0,6);
		return s;
	}

	public static void main(String[] args)
	{
		// Only constructs an instance.
		CertUtil test = new CertUtil();
	}
}
