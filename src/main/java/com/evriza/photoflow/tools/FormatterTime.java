/*
 * Turns a post timestamp into a Chinese display string that joins a morning or afternoon clock
 * time with a relative day label. Both GetDistance overloads ask TimeFilter for 今天, 昨天 or 前天 and
 * fall back to a yyyy年MM月dd日 date when it returns empty. They then prefix hh:mm with 上午 or 下午,
 * chosen from the 24-hour hour. The overloads differ only in input type and in which part comes
 * first. StringFormatter is separate and substitutes a default name for null or empty text.
 */
package com.evriza.photoflow.tools;

import android.util.Log;

import com.evriza.photoflow.config.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FormatterTime {
	
	
	/**
	 * @func get the distance between first and last , we only need
	 * 1 day distance above
	 * @param p_time should be yyyy/MM/dd HH:mm:ss
	 * @return we return time like 下午02:30, 2050年05月08日
	 */
	public  String GetDistance(String p_time) {
		Log.e("postTime",p_time);
		long past = 0;
		long current = System.currentTimeMillis();
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
		"yyyy/MM/dd HH:mm:ss");
		Date tmp;
		try {
			tmp = sDateFormat.parse(p_time);
			past = tmp.getTime();
		} catch (ParseException e1) {
			e1.printStackTrace();
		}// 获得时间毫米数
		

		String result = TimeFilter(current, past);
		// TimeFilter hands back its own empty literal when no label fits, and that is what this
		// check matches.
		if (result == "") {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			Date postTime = new Date(past);
			result = dateFormat.format(postTime);
		}
		
		// hh is the 12-hour clock, so 14:30 shows as 02:30, and the HH value below decides the 下午
		// prefix.
		SimpleDateFormat format = new SimpleDateFormat("hh:mm");
		Date dat = new Date(past);
		String tmp_time = format.format(dat);

		SimpleDateFormat sDformat = new SimpleDateFormat("HH");
		Date pdat = new Date(past);
		String string_HH = sDformat.format(pdat);
		Integer Hour = Integer.valueOf(string_HH);

		if (Hour < 12) {
			
			tmp_time = "上午"
					+ tmp_time;
		} else {
			
			tmp_time = "下午"
					+ tmp_time;
		}
		return tmp_time+", "+result;
	}
	/**
	 * @func get the distance between first and last , we only need
	 * long format data
	 * @param past we accept  a long type of ms
	 * @return we return time like 2050年05月08日, 下午02:30
	 */
	public  String GetDistance(long past) {
		long current = System.currentTimeMillis();
		String result = TimeFilter(current, past);
		//if it is not today, yesterday or the day before, we give time like 2050年05月08日
		if (result == "") {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
			Date postTime = new Date(past);
			result = dateFormat.format(postTime);
		}
		//Display hour & minutes
		SimpleDateFormat format = new SimpleDateFormat("hh:mm");
		Date dat = new Date(past);
		String tmp_time = format.format(dat);

		SimpleDateFormat sDformat = new SimpleDateFormat("HH");
		Date pdat = new Date(past);
		String string_HH = sDformat.format(pdat);
		Integer Hour = Integer.valueOf(string_HH);
		//Difference betwen morning & afternoon
		if (Hour < 12) {
			Logger.e("hour", ""+Hour);
			tmp_time = result + ", "+"上午"
					+ tmp_time;
		} else {
			tmp_time = result +", "+"下午"
					+ tmp_time;
		}
		return tmp_time;
	}
	/**
	 * @func get the distance between first and last , we only need day, month ,year
	 * @param current current ms
	 * @param past past ms
	 * @return we return 今天, 昨天, 前天 or an empty string
	 */
	private String TimeFilter(long current, long past) {
		// Whole hours elapsed, truncated: 23 h 59 min counts as 23.
		long goapart = (current - past) / (1000 * 60 * 60);

		String result = "";
		if (goapart < 24) {
			
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
			String c_day = dayFormat.format(new Date(current));
			String p_day = dayFormat.format(new Date(past));
			// Under 24 hours apart, a matching day-of-month means the same calendar day. For
			// example, a post at 23:00 seen at 10:00 the next day is 11 hours back with a
			// different day, giving 昨天.
			if (c_day.equals(p_day)) {
				result = "今天";
			} else {
				result = "昨天";
			}
		} else {
			// Timestamps exactly one and two days before now, whose day-of-month is compared with
			// the post's; the products stay within int range (two days is 172,800,000 ms).
			long zuotian = current - 1000 * 60 * 60 * 24;
			long qiantian = current - 1000 * 60 * 60 * 24 * 2;
			SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
			String yestday = dayFormat.format(new Date(zuotian));
			String qianday = dayFormat.format(new Date(qiantian));
			String pastDay = dayFormat.format(new Date(past));
			// only the last three days can be matched by day of month alone
			if (goapart < 72 && pastDay.equals(yestday)) {
				result = "昨天";
			} else if (goapart < 72 && pastDay.equals(qianday)) {
				result = "前天";
			} else {
				result = "";
			}

		}

		return result;
	}
	/**
	 * 
	 * return when user nickname is null , we return X as default
	 * 
	 */
	public static String StringFormatter(String str)
	{
		if(str == null || "".equals(str))
		{
			return "外星人";
		}
		return str;
	}
	
}
