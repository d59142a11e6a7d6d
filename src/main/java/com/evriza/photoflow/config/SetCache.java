/*
 * Wraps a private SharedPreferences file holding a device id, a user number and name, VIP and
 * message flags, an announcement date and a new-flow flag. The constructor stores a device id the
 * first time no id is saved. Each setter writes through one shared editor and commits at once.
 * Each getter returns an empty string or false when nothing is stored.
 */
package com.evriza.photoflow.config;

import android.content.Context;
import android.content.SharedPreferences;

public class SetCache {
	
	private String SETTING_PREF="Setting_Pref_photoArt";
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	
	//set device id
	private String SET_DEVICE = "DEVICE_ID";
	//set number
	private String SET_NUMBER = "SKETCH_NUM";
	//set name
	private String SET_NAME = "SKETCH_NAME";
	//set if is vip
	private String SET_MY_VIP = "SET_MY_VIP";
	//set add message flag
	private String SET_ADD_MESSAGE = "ADD_MESSAGE";

	//set announcement date
	private String SET_ANNOUNCE_DATE = "annonce_date_main";
	
	private String SET_NEW_FLOW = "add_new_flow";
	/**
	 * The device id is written only when absent, so later instances keep the first stored value.
	 */
	public SetCache(Context context) {
		super();
		sharedPreferences = context.getSharedPreferences(SETTING_PREF, Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();		
		
		//Device id
		String deviceid=sharedPreferences.getString(SET_DEVICE,null);
		if(deviceid==null)
		{
			editor.putString(SET_DEVICE,new GetAndroidId(context).getDeviceId());
			// commit writes synchronously on the calling thread; its boolean result is ignored
			// here and in every setter.
			editor.commit();
		}
	}
	
	public String GetDeviceId () {
		return sharedPreferences.getString(SET_DEVICE, "");
	}

	public void SetNumber(String number) {
		editor.putString(SET_NUMBER, number);
		editor.commit();
	}	
	public String GetNumber () {
		return sharedPreferences.getString(SET_NUMBER, "");
	}
	public void SetName(String name) {
		editor.putString(SET_NAME, name);
		editor.commit();
	}	
	public String GetName () {
		return sharedPreferences.getString(SET_NAME, "");
	}
	public void SetMyVip(boolean myVip) {
		editor.putBoolean(SET_MY_VIP, myVip);
		editor.commit();
	}	
	public boolean GetMyVip () {
		return sharedPreferences.getBoolean(SET_MY_VIP, false);
	}
	
	public void SetAddMessage(boolean flag) {
		editor.putBoolean(SET_ADD_MESSAGE, flag);
		editor.commit();
	}	
	public boolean GetAddMessage () {
		return sharedPreferences.getBoolean(SET_ADD_MESSAGE, false);
	}
	
	/**
	 * After close, every getter and setter throws NullPointerException, so the instance cannot be
	 * reused.
	 */
	public void close()
	{
		sharedPreferences = null;
		editor = null;
	}

	public void SetAnnouncementDate(String date) {
		editor.putString(SET_ANNOUNCE_DATE, date);
		editor.commit();
	}	
	public String GetAnnouncementDate () {
		return sharedPreferences.getString(SET_ANNOUNCE_DATE, "");
	}
	public void setHasNewFLow(boolean flag) {
		editor.putBoolean(SET_NEW_FLOW, flag);
		editor.commit();
	}	
	public boolean GetHasNewFLow () {
		return sharedPreferences.getBoolean(SET_NEW_FLOW, false);
	}
}
