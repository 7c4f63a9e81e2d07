/*
 * Static helpers that format the current clock as compact date and time strings and pad or replace
 * text; calls share no state, and each builds its own formatter.
 */
package com.talvorio.mer.api;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <p>Description: 日期与字符串工具类 </p>
 */
public class UT
{
	//当前日期 yyyyMMdd
	public static String getSysDate()
	{
		return new SimpleDateFormat("yyyyMMdd").format(new Date());
	}

	//当前时间 HHmmss
	public static String getSysTime()
	{
		return new SimpleDateFormat("HHmmss").format(new Date());
	}

	//将src中所有的from替换为to
	public static String strReplace(String src, String from, String to)
	{
		return src.replace(from, to);
	}

	//用pad将s补齐到len位, align为'R'时右对齐(左补), 否则左对齐(右补)
	public static String strAlign(char align, int len, String s, char pad)
	{
		StringBuffer sb = new StringBuffer(s);
		// Input already len or longer returns unchanged, never truncated; for example, "7" with
		// len 3, pad '0', align 'R' gives "007".
		while (sb.length() < len)
		{
			if (align == 'R') sb.insert(0, pad);
			else sb.append(pad);
		}
		return sb.toString();
	}
}
