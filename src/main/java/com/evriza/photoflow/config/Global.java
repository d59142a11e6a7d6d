/*
 * Holds app-wide static settings: debug flags, share-intent keys, index-aligned arrays of
 * share-target icons, greyed icons, names and availability, and a four-color scheme.
 */
package com.evriza.photoflow.config;

import android.graphics.Color;

import com.evriza.photoflow.R;

/**
 * Every field is public, static and non-final, so any class can change these values at run time.
 */
public class Global {
	//本地调试/debug版本
	public static boolean isDev = false;
	public static boolean isDebug = false;
	
	//启动系统分享
	public static String PIC_PATH="pic_path";
	public static String LABEL_STR="label";
	
	//社交平台图标
	public static int[] AppIcons = new int[]{
		R.mipmap.app_kx,
		R.mipmap.icon_wechat,R.mipmap.icon_circle,
		R.mipmap.icon_weibo
		};
	//社交平台图标（灰）
	public static int[] AppIconsDisable = new int[]{
		R.mipmap.app_kx,
		R.mipmap.icon_wechat_none,R.mipmap.icon_circle_none,
		R.mipmap.icon_weibo_none};
	
	//社交平台名称
	public static String[] AppName = new String[]{"有奖漂流","微信","朋友圈","微博"};
	
	//社交平台是否可用
	public static boolean[] isAble = new boolean[]{true,false,false,false,false};
	public static int[] ColorScheme = new int[]{Color.WHITE,Color.BLACK,Color.LTGRAY,Color.GRAY};
}
