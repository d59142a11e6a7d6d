/*
 * Reads a picture file's EXIF metadata into a string-keyed map and turns timestamps into Chinese
 * weekday labels. getEXIF always records the file name and path. Only when the EXIF reader opens
 * does it add capture time in epoch milliseconds, camera settings, a quarter-turn orientation
 * code, size and signed decimal GPS coordinates. Coordinate text goes through getDecTitude, which
 * splits degrees, minutes and seconds and passes each rational part to FractoDouble.
 */
package com.evriza.photoflow.config;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GetEXIF {
	private Context mcontext;
	public GetEXIF(Context context)
	{
		this.mcontext=context;
	}
	/**
	 * Map keys: pic_name, pic_path and, when EXIF opens, create_time, focal_length, exposure,
	 * aperture, iso, camera, orientation, width, height, latitude and longitude; an absent tag
	 * leaves a null value.
	 */
	public HashMap<String,Object> getEXIF(String stringpath,long takeTime)
	{
		HashMap<String,Object> exif_list=new HashMap<String,Object>();
		
		File file = new File(stringpath);
		exif_list.put("pic_name", file.getName());
		exif_list.put("pic_path", stringpath);
		ExifInterface exif = null;  
		try {  
		    exif = new ExifInterface(stringpath);  
		} catch (IOException e) {  
		    	// An open failure is only logged, and the map then holds just the name and path.
		    	Log.i("getEXIF", "faill");
		}

		if(exif!=null)
		{
			//拍摄时间
	        String take_photo = exif.getAttribute(ExifInterface.TAG_DATETIME);  
	        String take_time=null;
	        // With no DATETIME tag, takeTime (epoch millis) is used; if it is 0, the file's
	        // last-modified time in epoch millis is used.
	        if(take_photo==null)
	        {
	        	if(takeTime==0)
	        	{
			        // lastModified returns 0 when the file is missing or cannot be read.
			        long last_modify=file.lastModified();
			        take_time=String.valueOf(last_modify);  
	        	}
	        	else
	        	{
		        	take_time=String.valueOf(takeTime);    	
		        	try {
						SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
				        // A digit-only millisecond string has no dash, so this parse throws and
				        // the catch restores takeTime.
				        Date date = sformat.parse(take_time);
				        take_time=String.valueOf(date.getTime());
					} catch (Exception e) {
						// not a date text: takeTime is already epoch millis
						take_time=String.valueOf(takeTime);
					}
					if (take_time.length()>30)
					{
						take_time=String.valueOf(file.lastModified());
					}	
	        	}   
	        }
	        else
	        {
		    	
	        	take_time=take_photo;    	
	        	try {
					// EXIF DATETIME uses colons in the date part and is parsed in the device's
					// default time zone, so the resulting milliseconds depend on that zone.
					SimpleDateFormat sformat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");  
			        Date date = sformat.parse(take_time);
			        take_time=String.valueOf(date.getTime());
			        Log.e("take_time", take_time);
				} catch (ParseException e) {
					// This falls back to the file time, so create_time is always set once EXIF
					// opens.
					take_time=String.valueOf(file.lastModified());
					e.printStackTrace();
					
				}
				if (take_time.length()>30)
				{
					take_time=String.valueOf(file.lastModified());
				}	
	        }
	        exif_list.put("create_time", take_time);
	        //焦距
	        String f_len=exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
	        exif_list.put("focal_length", f_len);
	        
	        //曝光时间 
	        String exposure =exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
	        // Concatenation turns a missing tag into the text null, which this check skips,
	        // leaving exposure null.
	        String temp=exposure+"";
	        if(!temp.equals("null"))
	        {
	        	try{
			        double tv=Double.parseDouble(exposure);
			        // Values below 1 become a truncated reciprocal: 0.25 gives 1/4 and 0.003 gives
			        // 1/333. Zero gives infinity, which the int cast clamps to 2147483647. Values
			        // of 1 or more keep the tag text.
			        if(tv<1) 
			        {
			        	tv=(1/tv);
			        	exposure = "1/" + (int)tv;
			        }
			        if (exposure.length()>30)
					{
			        	exposure=exposure.substring(0,30);
					}
			        
	        	}catch(Exception e)
	        	{
	        		Log.e("exposure", exposure);
	        	}
        
        }
        
        exif_list.put("exposure", exposure);
        
        //光圈 
        String apeture =exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        // Aperture and ISO keep their raw tag text, clipped to 30 characters; null stays null.
        if (apeture!=null)
		{	        	
	        	if (apeture.length()>30)
				{
	        		apeture=apeture.substring(0,30);
				}}
        exif_list.put("aperture", apeture);

        //ISO
        String iso=exif.getAttribute(ExifInterface.TAG_ISO);
	    if (iso!=null)
		{
		    if (iso.length()>30)
			{
		    	iso=iso.substring(0,30);
			}
		}
        exif_list.put("iso", iso);
        //相机品牌和型号
        String brand=exif.getAttribute(ExifInterface.TAG_MAKE);
        String model=exif.getAttribute(ExifInterface.TAG_MODEL);
        String device=brand+" "+model;
        if (device.length()>30)
		{
        	device=device.substring(0,30);
		}
        exif_list.put("camera", device);
        
        //旋转角度
        String angle="0";
        // Quarter-turn code: rotate 90 gives 1, 180 gives 2 and 270 gives 3; normal, absent or
        // mirrored values give 0.
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {  
            case ExifInterface.ORIENTATION_ROTATE_90:  
                angle="1";
                break;  
            case ExifInterface.ORIENTATION_ROTATE_180:  
                angle="2";
                break;  
            case ExifInterface.ORIENTATION_ROTATE_270:  
                angle="3";
                break;  
            default:  
                break;  
        }
        exif_list.put("orientation", angle);
        //图片的宽和高
        String width =exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        exif_list.put("width", width);
        String height =exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        exif_list.put("height", height);
        
        // Latitude and longitude in decimal degrees, negative for the S and W references; null
        // when the picture has none.
        String latitude =exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
        // Stored as a Double, unlike the text values above; a missing or non-S reference counts as
        // positive.
        exif_list.put("latitude", latitude == null ? null : ("S".equals(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF)) ? -1 : 1) * getDecTitude(latitude));
        String longitude =exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
        exif_list.put("longitude", longitude == null ? null : ("W".equals(exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF)) ? -1 : 1) * getDecTitude(longitude));
		}
		return exif_list;
		
	}
	//将格式为°，“，”最终转成度
	private double getDecTitude(String tmp)
	{
		double location=0;
	
		try{
			// With fewer than two commas a substring call throws and the whole value becomes 0.
			String deg = tmp.substring(0, tmp.indexOf(","));
			String min = tmp.substring(tmp.indexOf(",") + 1, tmp.lastIndexOf(","));
			String sec = tmp.substring(tmp.lastIndexOf(",") + 1, tmp.length());

			 // Example: 31/1,15/1,3000/100 gives 31 + 15/60 + 30/3600 = 31.2583 degrees.
			 location = FractoDouble(deg) + (FractoDouble(min)) / 60 + (FractoDouble(sec)) / 3600;
		}catch(Exception e)
       {
			location=0;
        }
		return location;
	}
	//将格式为分子/分母转成小数
	private double FractoDouble(String frac)
	{
		double d=0;
		try{
			String fenzi = frac.substring(0, frac.indexOf("/"));
			String fenmu = frac.substring(frac.indexOf("/") + 1, frac.length());
			// 3000/100 gives 30.0. A missing slash or a non-number gives 0, while a zero
			// denominator divides as doubles into infinity or NaN without throwing.
			d = Double.parseDouble(fenzi) / Double.parseDouble(fenmu);
		}catch(Exception e)
		{
			d=0;
		}
		return d;
	}
	//将时间戳转成星期X
	public String getWeek(long time)
	{
		String week="";
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");  
        String datetime=sformat.format(new Date(time));
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(sformat.parse(datetime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value is mapped to its
		// Chinese weekday label.
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case 1:
			week="星期日";
			break;
		case 2:
			week="星期一";
			break;
		case 3:
			week="星期二";
			break;
		case 4:
			week="星期三";
			break;
		case 5:
			week="星期四";
			break;
		case 6:
			week="星期五";
			break;
		case 7:
			week="星期六";
			break;
		default:
			break;
	}
		return week;
	}
	//将时间戳或日期字符串转成星期X
	private static String getWeek(String d)
	{
		String week="";
		String datatime="";
		SimpleDateFormat sformat = new SimpleDateFormat("yyyy-MM-dd");  
		try {
			// Digit strings count as epoch milliseconds; other text must begin with yyyy-MM-dd,
			// and text under 10 characters makes substring throw out of the method.
			long data=Long.parseLong(d);
			datatime=sformat.format(new Date(data));
  
		}catch(Exception e)
		{
			datatime=d.substring(0, 10);	
		}
		Calendar c = Calendar.getInstance();
		try {
			// If the date does not parse, the calendar keeps the current time and today's weekday
			// is returned.
			c.setTime(sformat.parse(datatime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		switch (c.get(Calendar.DAY_OF_WEEK)) {
		case 1:
			week="星期日";
			break;
		case 2:
			week="星期一";
			break;
		case 3:
			week="星期二";
			break;
		case 4:
			week="星期三";
			break;
		case 5:
			week="星期四";
			break;
		case 6:
			week="星期五";
			break;
		case 7:
			week="星期六";
			break;
		default:
			break;
	}
		return week;
	}
}
