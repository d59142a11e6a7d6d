/*
 * Mirrors the picture feed store for a second list, flow_sb_list, in the shared database file. Its
 * onCreate also creates the matching message table through FlowSbMessagebase. Rows enter through
 * InsertFlowItem, which skips known pic_ids and takes every value as a String. They are read back
 * newest first as string maps with formatted time and padded sender number. Unlike the first feed
 * store, most write methods close the database after use.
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

public class FlowSbPhotobase extends SQLiteOpenHelper
{
	private static final String TABLE_NAME = "flow_sb_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Index order is relied on: 3 is take_time, 9 is sender_number, 11 is money and 12 is
	 * location.
	 */
	private String[] column_name = { "_id", "pic_id", "pic_url", "take_time",
			"collect_num", "message", "sender", "praised", "followed",
			"sender_number", "pic_index","money","location" };
	/**
	 * Kept so onCreate can build FlowSbMessagebase over the same file.
	 */
	private Context mContext;

	public FlowSbPhotobase(Context context)
	{
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null," + "pic_url text not null,"
				+ "take_time datetime not null," + "collect_num INTEGER DEFAULT '0',"
				+ "message text DEFAULT ''," + "sender varchar(100) DEFAULT '',"
				+ "praised boolean DEFAULT '0'," + "followed boolean DEFAULT '0',"
				+ "sender_number varchar(100) DEFAULT ''," + "pic_index int DEFAULT '0',"
				+ "money int DEFAULT '0'," + "location varchar(100) DEFAULT '')";
		db.execSQL(sql);
		FlowSbMessagebase fMb = new FlowSbMessagebase(mContext);
		fMb.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

	}
	/*
	 * 获取数据库中所有的item列表
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList() {
		ArrayList<HashMap<String, String>> mlist = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from " + TABLE_NAME + " ORDER BY take_time DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
		int data_num = cursor.getCount();
		if (data_num > 0) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			if (cursor.moveToFirst()) {
				do {
					tmp = new HashMap<String, String>();
					int len = column_name.length;
					for (int i = 1; i < len; i++) {
						// take_time must hold long-parsable text, or the whole listing throws.
						if (i == 3)// 对时间进行处理
						{
							String str_time = cursor.getString(cursor
									.getColumnIndex(column_name[i]));
							String p_time = new FormatterTime()
									.GetDistance(Long.valueOf(str_time));
							tmp.put(column_name[i], p_time);
						} 
						else if(i==9)
						{
							String sender_number = cursor.getString(cursor
									.getColumnIndex(column_name[i]));
							while (sender_number.length() < 6) {
								sender_number = "0" + sender_number;
							}
							tmp.put(column_name[i], sender_number);
							Log.e("sender_num_get", tmp.get(column_name[9]));
						}
						else
						{
							int column_idx = cursor.getColumnIndex(column_name[i]);
							// A column missing from the cursor yields an empty string instead of a
							// failed lookup.
							if (column_idx != -1) {
								tmp.put(column_name[i], cursor.getString(column_idx));
							} else {
								tmp.put(column_name[i], "");
							}
						}
					}
					// Extra display flag, not stored; starts at "0" for each row.
					tmp.put("expanded", "0");
					mlist.add(tmp);
				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		sdb.close();
		return mlist;
	}
	/*
	 * 将新的数据插入数据库！ 在传入数据的时候判断是否已经存在
	 */
	public void InsertFlowItem(HashMap<String, String> tmp) {
		String pic_id = tmp.get("pic_id");
		// A pic_id already present makes the call a no-op.
		if (!Has_Imported(pic_id)) {
			SQLiteDatabase sdb = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(column_name[1], tmp.get("pic_id"));
			cv.put(column_name[2], tmp.get("pic_url"));
			cv.put(column_name[3], tmp.get("take_time"));
			// z_num from the server fills collect_num.
			cv.put(column_name[4], tmp.get("z_num"));
			cv.put(column_name[5], tmp.get("message"));
			cv.put(column_name[6], tmp.get("sender"));
			// Stored unpadded; the six-digit padding is applied only on read.
			String number = tmp.get("sender_number").toString();
			cv.put(column_name[9], number);
			int val = 0;
			String praised = tmp.get("praised");
			// Any value other than "0" becomes 1.
			if (!praised.equals("0")) {
				val = 1;
			}
			int val2 = 0;
			String followed = tmp.get("followed");
			if (!followed.equals("0")) {
				val2 = 1;
			}
			cv.put(column_name[7], val);
			cv.put(column_name[8], val2);
			// pic_index is never set here, so it takes its default 0. If Moneys is missing or not
			// an integer, money is left out and also defaults to 0.
			try {
				int money = Integer.parseInt(tmp.get("Moneys"));
				cv.put(column_name[11], money);
			}catch (Exception e){
			}
			String location = tmp.get("location");
			cv.put(column_name[12], location);
			sdb.insert(TABLE_NAME, null, cv);
			// Closes the handle after the insert; later calls reopen it.
			sdb.close();
		}
	}

	/*
	 * 检查数据库中是否已经存在此条数据
	 */
	private boolean Has_Imported(String pic_id)
	{
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME + " where pic_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		if (cursor.moveToFirst())
		{
			// The result column is named "count(*)" literally.
			int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if (count > 0)
			{
				cursor.close();
				return true;
			}
		}
		cursor.close();
		db.close();
		return false;
	}

	/*
	 * 对某条记录的赞数量进行更新
	 */
	public void UpdatePraiseNumber(String pic_id, int numberZ) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Sets the count and marks praised on every row with this pic_id.
		cv.put(column_name[4], numberZ);
		cv.put(column_name[7], 1);
		String where = "pic_id=?";
		String[] whereValue = { pic_id };
		sdb.update(TABLE_NAME, cv, where, whereValue);
	}

	/*
	 * 对关注状态根据用户名进行更新
	 */
	public void UpdateFollowState(String sender_number, boolean state) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Stored as 1 or 0 on every row matching the stored, unpadded sender_number.
		cv.put(column_name[8], state);
		String where = "sender_number=?";
		String[] whereValue = { sender_number };
		sdb.update(TABLE_NAME, cv, where, whereValue);
		sdb.close();
	}

	/*
	 * 删除某条记录
	 */
	public void DeleteRecord(String pic_id) {
		SQLiteDatabase sdb = getWritableDatabase();
		String where = "pic_id=?";
		String[] whereValue = { pic_id };
		sdb.delete(TABLE_NAME, where, whereValue);
		sdb.close();
	}

	/*
	 * 清空数据库
	 */
	public void ClearTable() {
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "Delete from " + TABLE_NAME;
		// Empties flow_sb_list only; its message table is left as is.
		sdb.execSQL(sql);
		sdb.close();
	}
}
