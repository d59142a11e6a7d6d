package com.evriza.photoflow;

/**
 * Broadcast actions used inside the app.
 */
public class ACTION {
	//公告字幕更新（GetBannerService发出）
	public static final String boardcast_subtitle = "com.evriza.photoflow.boardcast_subtitle";
}
