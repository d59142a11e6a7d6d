package com.evriza.photoflow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper for hottest_user in the shared file. Its onCreate may never run, if another helper
 * created the file first.
 */
public class FlowHottestUserbase extends SQLiteOpenHelper {

	public static final String COLUMN_NAME_RANKING = "ranking";
	public static final String COLUMN_NAME_USER_NUM = "UserNumber";
	public static final String COLUMN_NAME_USER_NAME = "UserName";
	private static final String TABLE_NAME = "hottest_user";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	private String[] column_name = {COLUMN_NAME_RANKING,
			COLUMN_NAME_USER_NUM, COLUMN_NAME_USER_NAME };
	private Context mContext;

	public FlowHottestUserbase(Context context) {
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_NAME_RANKING + " text DEFAULT '',"
				+ COLUMN_NAME_USER_NUM + " text DEFAULT '',"
				+ COLUMN_NAME_USER_NAME + " text DEFAULT ''" + ")";
		sqLiteDatabase.execSQL(sql);
		Log.i("msg", "========== crerat table ==============");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {

	}

	/**
	 * cursor stays null at the check below when the first read fails, so onCreate then creates
	 * hottest_user, which the shared file may lack, before reading again. Any exception yields an
	 * empty or partial list.
	 */
	public ArrayList<HashMap<String, Object>> GetAllUserList() {
		ArrayList<HashMap<String, Object>> userlist = new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb = null;
		String sql = "select * from " + TABLE_NAME;
		Cursor cursor = null;
		try {
			sdb = getReadableDatabase();
			cursor = sdb.rawQuery(sql, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// the table is created and read again when the first read failed
			if (null != sdb && null == cursor) {
				onCreate(sdb);
				cursor = sdb.rawQuery(sql, null);
			}
			int count = cursor.getCount();
			if (count > 0) {
				if (cursor.moveToFirst()) {
					do {
						HashMap<String, Object> tmp = new HashMap<String, Object>();
						int len = column_name.length;
						for (int i = 0; i < len; i++) {
							tmp.put(column_name[i], cursor.getString(cursor
									.getColumnIndex(column_name[i])));
						}
						userlist.add(tmp);
					} while (cursor.moveToNext());
				}
			}
			cursor.close();
			sdb.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return userlist;
	}

	public void InsertItem(HashMap<String, Object> hashMap) {
		SQLiteDatabase sdb = getWritableDatabase();
		onCreate(sdb); // the shared file may lack hottest_user
		ContentValues contentValues = new ContentValues();
		// Each column is taken from hashMap; values must be Strings, missing ones store "".
		for (int i = 0; i < column_name.length; i++) {
			String val = (String) hashMap.get(column_name[i]);
			if (val == null) {
				contentValues.put(column_name[i], "");
			} else {
				contentValues.put(column_name[i], val);
			}
		}
		sdb.insert(TABLE_NAME, null, contentValues);
	}

	public void ClearTable() {
		SQLiteDatabase sdb = getWritableDatabase();
		onCreate(sdb); // the shared file may lack hottest_user
		String sql = "Delete from " + TABLE_NAME;
		sdb.execSQL(sql);
	}
}
