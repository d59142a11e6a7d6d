/*
 * SQLiteOpenHelper for the friend_list table, worked on by phone number. insertNewFriend updates
 * or inserts by number, the setters update by number, and the readers return plain strings.
 * onCreate also runs the other helpers' onCreate on this database, so every table exists after the
 * first open. onUpgrade does nothing, so a higher TABLE_VERSION changes no schema.
 */
package com.evriza.photoflow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地好友列表。MainActivity 最先打开这个数据库文件，所以 onCreate 也建好其他帮助类的表。
 */
public class ImportListBase extends SQLiteOpenHelper {
	private static final String TABLE_NAME = "friend_list";
	private Context mContext;

	public ImportListBase(Context context) {
		super(context, DBTableConfig.DATABASE_NAME, null, DBTableConfig.TABLE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// number carries no unique constraint; one row per number relies on insertNewFriend
		// checking before it inserts.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "number varchar(100) not null,"
				+ "nickname varchar(100) DEFAULT '',"
				+ "remark varchar(100) DEFAULT '',"
				+ "is_refused varchar(10) DEFAULT '0',"
				+ "type varchar(10) DEFAULT '',"
				+ "last_get varchar(100) DEFAULT '')";
		db.execSQL(sql);
		// 共用同一个数据库文件，其他表在这里一起建好
		new FlowPhotobase(mContext).onCreate(db);
		new FlowHottestPhotobase(mContext).onCreate(db);
		new DailyHottestPhotobase(mContext).onCreate(db);
		new FlowSbPhotobase(mContext).onCreate(db);
		new FlowHottestUserbase(mContext).onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/*
	 * 删除已拒绝的好友
	 */
	public void CheckRefused() {
		SQLiteDatabase sdb = getWritableDatabase();
		// Removes only rows whose is_refused is exactly "1".
		sdb.delete(TABLE_NAME, "is_refused=?", new String[] { "1" });
	}

	/*
	 * 添加好友，已存在则更新
	 */
	public void insertNewFriend(String nickName, String number, String is_refused, String last_get) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("nickname", nickName);
		cv.put("is_refused", is_refused);
		cv.put("last_get", last_get);
		// An update leaves remark and type as they are; a new row gets the column defaults, '' for
		// both.
		if (IsExistFriend(number)) {
			sdb.update(TABLE_NAME, cv, "number=?", new String[] { number });
		} else {
			cv.put("number", number);
			sdb.insert(TABLE_NAME, null, cv);
		}
	}

	public void UpdateType(String number, String type) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		// An unknown number updates no rows and inserts nothing.
		sdb.update(TABLE_NAME, cv, "number=?", new String[] { number });
	}

	public void SetRemarkName(String number, String remark) {
		SQLiteDatabase sdb = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("remark", remark);
		sdb.update(TABLE_NAME, cv, "number=?", new String[] { number });
	}

	/*
	 * 获取备注名，没有时返回""
	 */
	public String GetRemarkName(String number) {
		String remark = "";
		SQLiteDatabase sdb = getReadableDatabase();
		Cursor cursor = sdb.rawQuery("select remark from " + TABLE_NAME + " where number=?",
				new String[] { number });
		// A missing friend and a NULL remark both give "".
		if (cursor.moveToFirst() && cursor.getString(0) != null) {
			remark = cursor.getString(0);
		}
		cursor.close();
		return remark;
	}

	public boolean IsExistFriend(String number) {
		SQLiteDatabase sdb = getReadableDatabase();
		Cursor cursor = sdb.rawQuery("select count(*) from " + TABLE_NAME + " where number=?",
				new String[] { number });
		// count(*) always returns one row; any count above zero, duplicates included, means the
		// friend exists.
		boolean exist = cursor.moveToFirst() && cursor.getInt(0) > 0;
		cursor.close();
		return exist;
	}

	/*
	 * 读出所有好友，按添加的先后
	 */
	public ArrayList<HashMap<String, String>> GetFriendList() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb = getReadableDatabase();
		// AUTOINCREMENT ids only grow, so ordering by _id gives the order friends were added.
		Cursor cursor = sdb.rawQuery("select number,nickname,remark,last_get from " + TABLE_NAME
				+ " ORDER BY _id", null);
		while (cursor.moveToNext()) {
			HashMap<String, String> tmp = new HashMap<String, String>();
			tmp.put("number", cursor.getString(0));
			tmp.put("nickname", cursor.getString(1));
			tmp.put("remark", cursor.getString(2));
			tmp.put("last_get", cursor.getString(3));
			list.add(tmp);
		}
		cursor.close();
		return list;
	}
}
