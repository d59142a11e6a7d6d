/*
 * Keeps picture feed records from the server in the flow_list table, in a SQLite file it shares
 * with the message table. onCreate builds flow_list and then asks FlowMessagebase to create its
 * own table on the same handle. Writes go through InsertFlowItem, which skips any pic_id already
 * stored. The rest update praise and follow flags or delete rows. Read methods turn each row into
 * a map keyed by column name. In that map, take_time becomes a display string from FormatterTime
 * and sender_number is zero-padded to six characters.
 */
package com.evriza.photoflow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evriza.photoflow.config.Logger;
import com.evriza.photoflow.tools.FormatterTime;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据库操作类，用来存储服务器发来的图片数据，图片的地址也存在本地。
 */
public class FlowPhotobase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "flow_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Order matters: methods reach columns by index, with 3 as take_time, 9 as sender_number and
	 * 10 as pic_index, so inserting a name shifts every later index. Index 0, _id, is never read
	 * into result maps.
	 */
	private String[] colum_name = { "_id", "pic_id", "pic_url", "take_time",
			"collect_num", "message", "sender", "praised", "followed",
			"sender_number", "pic_index", "money", "location" };
	/**
	 * Kept so onCreate can build the message helper over the same database file.
	 */
	private Context mContext;

	public FlowPhotobase(Context context) {
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The DEFAULT values apply to any column an insert leaves out. Booleans are stored as the
		// integers 0 and 1.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null,"
				+ "pic_url text not null,"
				+ "take_time datetime not null,"
				+ "collect_num INTEGER DEFAULT '0',"
				+ "message text DEFAULT '',"
				+ "sender varchar(100) DEFAULT '',"
				+ "praised boolean DEFAULT '0',"
				+ "followed boolean DEFAULT '0',"
				+ "sender_number varchar(100) DEFAULT '',"
				+ "pic_index int DEFAULT '0'," + "money int DEFAULT '0',"
				+ "location varchar(100) DEFAULT '')";
		db.execSQL(sql);
		// 留言表与图片表共用同一个数据库文件
		FlowMessagebase fMb = new FlowMessagebase(mContext);
		fMb.onCreate(db);
	}

	/**
	 * Empty, so raising DBTableConfig.TABLE_VERSION leaves existing tables and rows unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/*
	 * 按拍摄时间倒序读出数据库中的所有记录
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem() {
		ArrayList<HashMap<String, Object>> mlist = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb = getReadableDatabase();
		// Newest first. take_time is compared as stored, so the order is only chronological if
		// every value is a number of the same kind.
		String sql = "select * from " + TABLE_NAME + " ORDER BY take_time DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
		int data_num = cursor.getCount();
		if (data_num > 0) {
			HashMap<String, Object> tmp = new HashMap<String, Object>();
			if (cursor.moveToFirst()) {
				do {
					tmp = new HashMap<String, Object>();
					int len = colum_name.length;
					// Starts at 1 to skip _id. Every value except take_time is copied as the
					// cursor's string form, so numbers such as money arrive as text.
					for (int i = 1; i < len; i++) {

						if (i == 3)// 对时间进行处理
						{
							String str_time = cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							// take_time must hold text that Long.valueOf accepts, otherwise a
							// NumberFormatException ends the whole read.
							String p_time = new FormatterTime()
									.GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						} else {
							tmp.put(colum_name[i], cursor.getString(cursor
									.getColumnIndex(colum_name[i])));
						}
						// The raw value was already put by the else branch and is replaced here;
						// e.g. a stored "42" becomes "000042", while "1234567" stays as is.
						if (i == 9) {
							String sender_number = cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							while (sender_number.length() < 6) {
								sender_number = "0" + sender_number;
							}
							tmp.put(colum_name[i], sender_number);
						}
					}
					// A UI-side flag, not a column, set to "0" for every row.
					tmp.put("expanded", "0");
					mlist.add(tmp);
				} while (cursor.moveToNext());
			}

		}
		cursor.close();
		// Closes the handle after reading, so later calls reopen it through getReadableDatabase.
		sdb.close();
		return mlist;

	}

	/*
	 * 根据传进的pic_id取出flow_list中某一项的值
	 */
	public HashMap<String, String> GetItemByPicID(String pic_id) {
		HashMap<String, String> tmp = new HashMap<String, String>();
		SQLiteDatabase sdb = getReadableDatabase();
		String sql = "select * from " + TABLE_NAME + " where pic_id=?";
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		// Only the first matching row is read. With no match the map comes back empty rather than
		// null.
		if (cursor.moveToFirst()) {
			int len = colum_name.length;
			for (int i = 1; i < len; i++) {
				if (i == 3)// 对时间进行处理
				{
					String str_time = cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					String p_time = new FormatterTime().GetDistance(Long
							.valueOf(str_time));
					tmp.put(colum_name[i], p_time);
				} else {
					tmp.put(colum_name[i], cursor.getString(cursor
							.getColumnIndex(colum_name[i])));
				}
				if (i == 9) {
					String sender_number = cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					while (sender_number.length() < 6) {
						sender_number = "0" + sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get", tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		return tmp;
	}

	/*
	 * 根据传进的user_number取出flow_list中某一项的值
	 */
	public HashMap<String, String> GetItemByUserNum(String sender_num) {
		HashMap<String, String> tmp = new HashMap<String, String>();
		SQLiteDatabase sdb = getReadableDatabase();
		// Matches the value as stored at insert, which is unpadded; a padded form such as "000042"
		// will not find a row stored as "42".
		String sql = "select * from " + TABLE_NAME + " where sender_number=?";
		Cursor cursor = sdb.rawQuery(sql, new String[] { String.valueOf(sender_num) });
		if (cursor.moveToFirst()) {
			int len = colum_name.length;
			for (int i = 1; i < len; i++) {
				if (i == 3)// 对时间进行处理
				{
					String str_time = cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					String p_time = new FormatterTime().GetDistance(Long
							.valueOf(str_time));
					tmp.put(colum_name[i], p_time);
				} else {
					tmp.put(colum_name[i], cursor.getString(cursor
							.getColumnIndex(colum_name[i])));
				}
				if (i == 9) {
					String sender_number = cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					while (sender_number.length() < 6) {
						sender_number = "0" + sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get", tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		return tmp;
	}

	/*
	 * 将新的数据插入数据库！ 在传入数据的时候判断是否已经存在
	 */
	public void InsertFlowItem(HashMap<String, Object> tmp, int i) {
		// The map must hold pic_id as a String, otherwise the cast throws. A pic_id already in the
		// table makes the whole call a no-op.
		String pic_id = (String) tmp.get("pic_id");
		if (!Has_Imported(pic_id)) {
			SQLiteDatabase sdb = getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put(colum_name[1], (String) tmp.get("pic_id"));
			cv.put(colum_name[2], (String) tmp.get("pic_url"));
			cv.put(colum_name[3], (String) tmp.get("take_time"));
			// The server's z_num value fills collect_num.
			cv.put(colum_name[4], (String) tmp.get("z_num"));
			cv.put(colum_name[5], (String) tmp.get("message"));
			cv.put(colum_name[6], (String) tmp.get("sender"));
			// Stored exactly as given; the six-digit padding is only applied when reading back.
			String number = tmp.get("sender_number").toString();

			cv.put(colum_name[9], number);
			int val = 0;
			String praised = (String) tmp.get("praised");
			// Anything but "0" counts as true, e.g. "2" stores 1 and "0" stores 0.
			if (!praised.equals("0")) {
				val = 1;
			}
			int val2 = 0;
			String followed = (String) tmp.get("followed");
			if (!followed.equals("0")) {
				val2 = 1;
			}
			cv.put(colum_name[7], val);
			cv.put(colum_name[8], val2);
			// The caller's position argument becomes pic_index.
			cv.put(colum_name[10], i);
			// Moneys must be an Integer in the map, not a String, or this cast throws.
			cv.put(colum_name[11], ((Integer) tmp.get("Moneys")).intValue());
			String location = (String) tmp.get("location");
			cv.put(colum_name[12], location);
			long rowId = sdb.insert(TABLE_NAME, null, cv);
			Logger.e("insert flow", "" + rowId);

		}
	}

	/*
	 * 检查数据库中是否已经存在此条数据
	 */
	private boolean Has_Imported(String pic_id) {
		SQLiteDatabase db = this.getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME + " where pic_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		if (cursor.moveToFirst()) {
			// The result column is literally named "count(*)", which is why that name is looked
			// up.
			int count = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if (count > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}

	/*
	 * 对某条记录的赞数量进行更新
	 */
	public void UpdatePraiseNumber(String pic_id, int numberZ) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Changes every row with this pic_id, setting the new count and marking it praised in one
		// update.
		cv.put(colum_name[4], numberZ);
		cv.put(colum_name[7], 1);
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
		// The boolean is stored as 1 or 0 on every row from that sender, so one call changes the
		// flag across all their pictures.
		cv.put(colum_name[8], state);
		String where = "sender_number=?";
		String[] whereValue = { sender_number };
		sdb.update(TABLE_NAME, cv, where, whereValue);
	}

	/*
	 * 删除某条记录
	 */
	public void DeleteRecord(String pic_id) {
		SQLiteDatabase sdb = getWritableDatabase();
		String where = "pic_id=?";
		String[] whereValue = { pic_id };
		sdb.delete(TABLE_NAME, where, whereValue);
	}

	/*
	 * 清空数据库
	 */
	public void ClearTable() {
		SQLiteDatabase sdb = getWritableDatabase();
		String sql = "Delete from " + TABLE_NAME;
		// Empties flow_list only; the message table in the same file is untouched.
		sdb.execSQL(sql);
	}
}
