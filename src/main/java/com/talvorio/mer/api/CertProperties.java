/*
 * Reads named settings from the "cert" resource bundle for the default locale and returns them as
 * strings, bytes, numbers or string arrays. Every getter calls loadProperties again, and
 * ResourceBundle.getBundle caches bundles, so repeated calls reuse the loaded data. The
 * one-argument getters print the stack trace and return null or -1 on failure. The two-argument
 * getters return the caller's default without printing anything.
 */
package com.talvorio.mer.api;

import java.util.Locale;
import java.util.ResourceBundle;

public class CertProperties
{
   static String config="cert";
   /**
    * Loaded once when the class initialises; if the bundle cannot be found, getBundle throws
    * MissingResourceException and class initialisation fails.
    */
   static ResourceBundle resources = loadProperties(config);


	/**
	 * getBundle looks for a bundle named fileName for the default locale and falls back to the
	 * base bundle when no locale-specific one exists.
	 */
	static ResourceBundle loadProperties(String fileName){
		return ResourceBundle.getBundle(fileName,Locale.getDefault());
	}

   //获取字符串格式的属性配置
   public static String getString(String name)
   {
		ResourceBundle resources = loadProperties(config);
        if (name == null)
            return null;
        else
        {
           try
           {
            // A missing key throws MissingResourceException, which is caught so the method returns
            // null; trim drops spaces around the value.
            return resources.getString(name).trim();
           } catch (Exception ex) { ex.printStackTrace();}
        }
		return null;
   }

   //获取byte数组格式的属性配置
   public static byte[] getBytes(String name)
   {
		loadProperties(config);
       try
       {
          String data=getString(name);
          // Uses the platform default charset; if getString returned null this throws a
          // NullPointerException, which is caught and gives null.
          return data.getBytes();
       }catch(Exception ex) {ex.printStackTrace();}
       return null;
   }



   //获取整数格式的属性配置，出错时返回-1
   public static int getInt(String name)
   {
		loadProperties(config);
	   try
	   {
		   String data=getString(name);
		   // getString has already trimmed the value, so " 42 " gives 42; a missing key passes
		   // null here, parseInt throws, and -1 comes back, the same as a stored -1.
		   return Integer.parseInt(data);
	   }catch (Exception ex) { ex.printStackTrace();}

	   return -1;
   }
   /**获取字符串，如果不存在该属性，则返回默认值*/
   public static String getString(String name, String defaultValue)
   {
	   ResourceBundle resources = loadProperties(config);
       try
       {
        // A null name also ends up here as an exception, so it yields defaultValue rather than
        // null.
        return resources.getString(name).trim();
       } catch (Exception e)
       {
        return defaultValue;
       }
   }


   /**获取字符串数组，如果不存在该属性，则返回null*/
	public static String[] getStringArray(String name)
	{
		ResourceBundle resources = loadProperties(config);
		try
		{
			// getStringArray only succeeds when the bundle stores a String[]; a properties-file
			// bundle holds plain strings, so the cast fails and null is returned.
			return resources.getStringArray(name);
		} catch (Exception e)
		{
			return null;
		}
	}

   /**获取整数，如果不存在该属性，则返回默认值*/
   public static int getInt(String name, int defaultValue)
   {
	   ResourceBundle resources = loadProperties(config);

       try
       {
        // The value is not trimmed here, so "42 " makes parseInt throw and defaultValue is
        // returned; getLong behaves the same way.
        return Integer.parseInt(resources.getString(name));
       } catch (Exception e)
       {
        return defaultValue;
       }
   }

   /**获取长整数，如果不存在该属性，则返回默认值*/
   public static long getLong(String name, long defaultValue)
   {
	   ResourceBundle resources = loadProperties(config);

       try
       {
        return Long.parseLong(resources.getString(name));
       } catch (Exception e)
       {
        return defaultValue;
       }
   }

   /**获取单精度浮点数，如果不存在该属性，则返回默认值*/
   public static float getFloat(String name, float defaultValue)
   {
	   ResourceBundle resources = loadProperties(config);

       try
       {
        // Float.parseFloat and Double.parseDouble ignore surrounding whitespace themselves, so "
        // 1.5 " still parses.
        return Float.parseFloat(resources.getString(name));
       } catch (Exception e)
       {
        return defaultValue;
       }
   }

   /**获取双精度浮点数，如果不存在该属性，则返回默认值*/
   public static double getDouble(String name, double defaultValue)
   {
	   ResourceBundle resources = loadProperties(config);

       try
       {
        return Double.parseDouble(resources.getString(name));
       } catch (Exception e)
       {
        return defaultValue;
       }
   }


  //获取Html异常页面
   public static String getErrExpPage()
   {
	  // Both error-page getters read the same ErrorPage key, so a configured value serves both;
	  // only the fallbacks differ.
	  return getString("ErrorPage", "/common/Exception.html");
   }

  //获取Jsp异常页面
  public static String getErrExpJSP()
 {
 		 return getString("ErrorPage", "/common/Exception.jsp");
 }



   public static void main(String args[])
   {
	   System.out.println(CertProperties.getString("LogPath"));
   }

}
