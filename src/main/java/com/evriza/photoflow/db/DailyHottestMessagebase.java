/*
 * Keeps per-picture message rows in a SQLite table through SQLiteOpenHelper, using the shared
 * database name and version. Rows are inserted from a map and read back per picture in ascending
 * create_time order, with the time passed through FormatterTime's GetDistance. Rows are deleted
 * per picture or all at once. onUpgrade is empty, so raising the version leaves the existing table
 * as it is.
 */
package com.evriza.photoflow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evriza.photoflow.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

public class DailyHottestMessagebase extends SQLiteOpenHelper{
	private static final String TABLE_NAME = "daily_hottest_message";
    //设置版本后期更新可以使用
    private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
    private Context mContext;
	/**
	 * Column order matters: GetMessageList skips index 0 and treats index 3 as the time column.
	 */
	private String[] colum_name;
	public DailyHottestMessagebase(Context context) {
	    super( context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
	    this.mContext = context;
	    colum_name =new String[]{"_id", "pic_id",
	    	"message","create_time","sender"};
	}
	@Override
    public void onCreate(SQLiteDatabase db) {
		// The datetime type gives create_time NUMERIC affinity, so millisecond strings are stored
		// as integers and sort numerically.
		String sql ="CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
        	+ "pic_id"+ " INTEGER not null,"
        	+ "message"+ " text not null,"
        	+ "create_time"+ " datetime not null,"
        	+ "sender"+ " varchar(11) not null)";
       	db.execSQL(sql);	        	
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	//获取保存的消息列表
	public ArrayList<HashMap<String,Object>> GetMessageList(String pic_id)
	{		
		ArrayList<HashMap<String,Object>> mList=new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb =getReadableDatabase();
		String sql="select * from " + TABLE_NAME + " where pic_id=? ORDER BY create_time ASC";
		Cursor cursor=sdb.rawQuery(sql, new String[]{String.valueOf(pic_id)});
		int count=cursor.getCount();
		if (count>0)
		{
			HashMap<String,Object> tmp=new HashMap<String,Object>();
			int len=colum_name.length;
			if(cursor.moveToFirst())
			{  
				do
				{
					tmp=new HashMap<String,Object>();
					// Starting at 1 leaves _id out of each row map.
					for(int i=1;i<len;i++)
					{
						if(i==3)
						{
							String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i])); 
							// The stored time must be a digit string; anything else makes
							// Long.valueOf throw out of the method.
							String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));	
							tmp.put(colum_name[i], p_time);
						}
						else
						{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
					}
					mList.add(tmp);
				}while (cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mList;
	}
	//存储消息到数据库中
	public void InsertItem(HashMap<String,Object> tmp,String pic_id)
	{
        SQLiteDatabase db =getWritableDatabase();
        ContentValues values= new ContentValues();
        values.put("pic_id", pic_id);
        // The map must contain message, create_time and sender, or toString throws
        // NullPointerException.
        values.put("message", tmp.get("message").toString());
        values.put("create_time", tmp.get("create_time").toString());
        // SQLite does not enforce the varchar(11) length.
        values.put("sender", tmp.get("sender").toString());
        db.insert(TABLE_NAME, null, values); 
	}
	//清除数据库
	public void ClearTable(String pic_id)
	{

		SQLiteDatabase sdb = getWritableDatabase();
		String whereClause = "pic_id=?";
		String[] whereArgs={pic_id};  
		sdb.delete(TABLE_NAME, whereClause,whereArgs);
	}
	public void ClearTable()
	{

		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "Delete from " + TABLE_NAME;
		// Deletes every row but keeps the table.
		sdb.execSQL(sql);
	}
}
