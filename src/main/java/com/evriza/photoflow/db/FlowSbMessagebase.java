/*
 * Stores the messages attached to pictures in message_sb_list, in the same database file as the
 * other helpers. Rows are written one at a time with a caller-supplied pic_id. They are read back
 * per picture, oldest first, with create_time turned into a display string by FormatterTime. The
 * table is created from FlowSbPhotobase.onCreate as well as by this helper's own onCreate.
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

public class FlowSbMessagebase extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "message_sb_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Read by index: 3 is create_time and gets time formatting, and 0 (_id) is skipped.
	 */
	private String[] colum_name = { "_id", "pic_id", "message", "create_time","sender" };
	private Context mContext;

	public FlowSbMessagebase(Context context)
	{
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null," + "message text not null,"
				+ "create_time datetime not null," + "sender varchar(11) not null)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}

	public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id)
	{
		ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb = this.getReadableDatabase();
		// Ascending order puts the oldest message first.
		String sql = "select * from " + TABLE_NAME + " where pic_id=? ORDER BY create_time ASC";
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		int data_num = cursor.getCount();
		if (data_num > 0)
		{
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			if (cursor.moveToFirst())
			{
				do
				{
					tmp = new HashMap<String, Object>();
					int len = colum_name.length;
					for (int i = 1; i < len; i++)
					{

						if (i == 3)// 对时间进行处理
						{
							String str_time = cursor.getString(cursor.getColumnIndex(colum_name[i]));
							// create_time must parse as a long or the read throws
							// NumberFormatException.
							String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						} else
						{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
					}
					mList.add(tmp);
				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		sdb.close();
		return mList;
	}
	
	/**
	 * message, create_time and sender must all be present in the map, since toString on a missing
	 * key throws before anything is inserted. No duplicate check is made, so repeated calls add
	 * repeated rows.
	 */
	public void InsertItem(HashMap<String, Object> tmp, String pic_id)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(colum_name[1], pic_id);
		cv.put(colum_name[2], tmp.get("message").toString());
		cv.put(colum_name[3], tmp.get("create_time").toString());
		cv.put(colum_name[4],  tmp.get("sender").toString());
		db.insert(TABLE_NAME, null, cv);
	}
	
	/*
	 * 删除某张图片的所有留言
	 */
	public void ClearTable(String pic_id){
		// Removes only the messages for this pic_id, not the whole table.
		SQLiteDatabase sdb = getWritableDatabase();
		String where = "pic_id=?";
		String[] whereValue = { pic_id};
		sdb.delete(TABLE_NAME, where, whereValue);
	}
}
