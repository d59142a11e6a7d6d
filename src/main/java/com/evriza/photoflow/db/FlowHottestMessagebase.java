/*
 * Keeps comment messages per picture in the hottest_message table of the shared database.
 * InsertItem adds one message for a given pic_id. GetMessageList returns a picture's messages
 * oldest first, with create_time turned into display text by FormatterTime.GetDistance. The two
 * ClearTable overloads remove either one picture's messages or all of them.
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

public class FlowHottestMessagebase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = DBTableConfig.DATABASE_NAME;
    private static final String TABLE_NAME = "hottest_message";
    private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
    /**
     * Indexes used below are 1 pic_id, 2 message, 3 create_time and 4 sender; _id at index 0 is
     * never returned.
     */
    private String[] colum_name = {"_id", "pic_id", "message", "create_time", "sender"};
    private Context mContext;

    public FlowHottestMessagebase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext=context;
    }

    /**
     * SQLiteOpenHelper calls this only when the shared database file is new. IF NOT EXISTS keeps
     * it harmless when the table is already there.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pic_id INTEGER not null,"
                + "message text not null,"
                + "create_time datetime not null,"
                + "sender varchar(11) not null)";
        sqLiteDatabase.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {

    }

    /**
     * Returns an empty list when the picture has no messages; otherwise each map holds pic_id,
     * message, create_time and sender as strings. The database is closed before returning.
     */
    public ArrayList<HashMap<String, Object>> GetMessageList(String pic_id) {
        ArrayList<HashMap<String, Object>> mList = new ArrayList<HashMap<String, Object>>();
        SQLiteDatabase sdb = this.getReadableDatabase();
        String sql = "select * from " + TABLE_NAME + " where pic_id=? ORDER BY " + colum_name[3] + " ASC";
        Cursor cursor = sdb.rawQuery(sql, new String[]{pic_id});
        int count = cursor.getCount();
        if (count > 0) {
            HashMap<String, Object> tmp = new HashMap<String, Object>();
            if (cursor.moveToFirst()) {
                do {
                    tmp = new HashMap<String, Object>();
                    int len = colum_name.length;
                    for (int i = 1; i < len; i++) {
                        if (i == 3) {
                            String str_time = cursor.getString(cursor
                                    .getColumnIndex(colum_name[i]));
                            // create_time must be numeric text, or Long.valueOf throws and no list
                            // is returned.
                            String p_time = new FormatterTime().GetDistance(Long.valueOf(str_time));
                            tmp.put(colum_name[i], p_time);
                        } else {
                            tmp.put(colum_name[i], cursor.getString(cursor
                                    .getColumnIndex(colum_name[i])));
                        }
                    }
                    mList.add(tmp);
                }
                while (cursor.moveToNext());
            }
        }
        cursor.close();
        sdb.close();
        return mList;
    }

    /**
     * The pic_id argument is what gets stored, not any pic_id inside the map. The map must hold
     * message, create_time and sender, since a missing one throws NullPointerException at
     * toString.
     */
    public void InsertItem(HashMap<String,Object> tmp,String pic_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(colum_name[1], pic_id);
        cv.put(colum_name[2], tmp.get(colum_name[2]).toString());
        cv.put(colum_name[3], tmp.get(colum_name[3]).toString());
        cv.put(colum_name[4], tmp.get(colum_name[4]).toString());
        db.insert(TABLE_NAME, null, cv);
    }

    /**
     * Deletes only the messages of this picture and leaves those of other pictures.
     */
    public void ClearTable(String pic_id) {
        SQLiteDatabase sdb = this.getWritableDatabase();
        String where_string = "pic_id=?";
        String[] params = {pic_id};
        sdb.delete(TABLE_NAME, where_string, params);
    }

    public void ClearTable() {
        SQLiteDatabase sdb = this.getWritableDatabase();
        String sql = "Delete from " + TABLE_NAME;
        sdb.execSQL(sql);
    }


}
