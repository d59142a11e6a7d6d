/*
 * Keeps comments per photo in the message_list table of the shared database. GetMessageList and
 * InsertItem get their database handle through retry helpers that wait 10 ms between failed opens.
 * Reads return the comments of one pic_id oldest first, with create_time turned into text by
 * FormatterTime. ClearTable removes only the rows of one pic_id.
 */
package com.evriza.photoflow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evriza.photoflow.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class FlowMessagebase extends SQLiteOpenHelper {
	
	private static final String TABLE_NAME = "message_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Index 3 must stay create_time because GetMessageList formats that position; index 0 (_id) is
	 * never read.
	 */
	private String[] colum_name = { "_id","pic_id", "message", "create_time",
			 "sender"};
	private Context mContext;

	public FlowMessagebase(Context context) {
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null," + "message text not null,"
				+ "create_time datetime not null,"
				+ "sender varchar(11) not null" + ")";
		sqLiteDatabase.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		
	}
	/**
	 * Retries getReadableDatabase while it throws, sleeping 10 ms between attempts. When the sleep
	 * is not interrupted each failure adds two to index, so the loop gives up after ten failures
	 * and returns null.
	 */
	private SQLiteDatabase getReadDBThread(){
		int index=0;
		SQLiteDatabase sdb=null;
		while(true){
			try{
				sdb=getReadableDatabase();
				break;
			}
			catch(Exception ex){
				Log.e("dblock","db is locked by other threads!");
				try {
					Thread.sleep(10);
					++index;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++index<20){
					continue;
				}
				break;
			}
		}
		
		return sdb;
	}
	
	/**
	 * Same retry scheme for getWritableDatabase, returning null once the attempts run out.
	 */
	private SQLiteDatabase getWriteDBThread(){
		int index=0;
		SQLiteDatabase sdb=null;
		while(true){
			try{
				sdb=getWritableDatabase();
				break;
			}
			catch(Exception ex){
				Log.e("dblock","db is locked by other threads!");
				try {
					Thread.sleep(10);
					++index;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(++index<20){
					continue;
				}
				break;
			}
		}
		
		return sdb;
	}
	
	/**
	 * Returns the comments of one photo, oldest first, as maps of pic_id, message, create_time and
	 * sender; the list is empty when none match, and the database is closed afterwards.
	 */
	public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id){
		ArrayList<HashMap<String, Object>> mList=new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb=getReadDBThread();
		String sql="select * from " + TABLE_NAME+" where pic_id=? ORDER BY create_time ASC";
		Cursor cursor=sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		int count=cursor.getCount();
		if(count>0){
				if(cursor.moveToFirst()){
					do{
						HashMap<String, Object> tmp=new HashMap<String, Object>();
						int len=colum_name.length;
						for(int i=1;i<len;i++){
							//对于求取时间距离的思路
							//将时间需要的字段单独进行处理
							//获得存入数据库的长整数、转换成字符串将其再转成长整型
							//使用格式化器计算出距离时间
							//再进行存入
							if(i==3){
								// create_time must hold a long in text form; Long.valueOf throws
								// on anything else, and GetDistance's text replaces the raw value.
								String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
								String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
								tmp.put(colum_name[i], p_time);
							}
							else{
								tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
							}
						}
					mList.add(tmp);
					}while(cursor.moveToNext());
				}
			}
			cursor.close();
			sdb.close();
		
		return mList;
	}
	
	/**
	 * The pic_id argument is stored rather than any pic_id in tmp; message, create_time and sender
	 * must all be present or toString throws NullPointerException.
	 */
	public void InsertItem(HashMap<String, Object> tmp,String pic_id){
		SQLiteDatabase db=getWriteDBThread();
		ContentValues values=new ContentValues();
		values.put("pic_id", pic_id);
		values.put("message",tmp.get("message").toString());
		values.put("create_time", tmp.get("create_time").toString());
		values.put("sender", tmp.get("sender").toString());
		db.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Deletes only the comments of this pic_id, not the whole table.
	 */
	public void ClearTable(String pic_id){
		SQLiteDatabase sdb=getWritableDatabase();
		String where="pic_id=?";
		String[] wherValue = { pic_id };
		sdb.delete(TABLE_NAME, where, wherValue);
	}
}
