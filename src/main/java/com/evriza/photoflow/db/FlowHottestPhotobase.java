/*
 * Stores photo posts in the hottest_list table of the shared database and returns them as string
 * maps for display. Rows enter through InsertFlowItem, which skips any pic_id already present. The
 * praise and follow updates change rows, and rows can be removed singly or all at once. The read
 * methods walk colum_name from index 1, turn the stored take_time into text through FormatterTime
 * and left-pad sender_number with zeros, so callers see formatted values rather than raw columns.
 * Table creation also runs FlowHottestMessagebase's onCreate on the same database.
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

public class FlowHottestPhotobase extends SQLiteOpenHelper {
	
	private static final String TABLE_NAME = "hottest_list";
	private static final int DATABASE_VERSION = DBTableConfig.TABLE_VERSION;
	/**
	 * Order matters: the read methods skip index 0 (_id) and pick take_time and sender_number by
	 * the fixed positions 3 and 9, so inserting or reordering names shifts those special cases
	 * onto other columns.
	 */
	private String[] colum_name = { "_id","pic_id", "pic_url", "take_time",
			"collect_num", "message", "sender","praised","followed","sender_number","money","location"};
	private Context mContext;

	public FlowHottestPhotobase(Context context) {
		super(context, DBTableConfig.DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// Columns other than pic_id, pic_url and take_time carry defaults, so rows inserted
		// without them read back as '' or '0'; praised and followed hold 0 or 1.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pic_id INTEGER not null," + "pic_url text not null,"
				+ "take_time datetime not null,"
				+ "collect_num INTEGER DEFAULT '0'," + "message text DEFAULT '',"
				+ "sender varchar(100) DEFAULT '',"
				+ "praised boolean DEFAULT '0',"
				+ "followed boolean DEFAULT '0',"
				+ "sender_number varchar(100) DEFAULT '',"
				+ "money int DEFAULT '0',"
				+ "location varchar(100) DEFAULT ''" + ")";
		sqLiteDatabase.execSQL(sql);	
		// The same open database is passed on so FlowHottestMessagebase's setup runs in this
		// creation pass, since the helpers share DBTableConfig.DATABASE_NAME and SQLiteOpenHelper
		// calls onCreate only when that file is first created.
		FlowHottestMessagebase flowHMessagebase=new FlowHottestMessagebase(mContext);
		flowHMessagebase.onCreate(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion,
			int newVersion) {
		
	}
	
	/**
	 * Returns every row newest first, one string map per row, or an empty list when the table is
	 * empty; the database is closed before returning.
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList(){
		ArrayList<HashMap<String, String>> mlist=new ArrayList<HashMap<String,String>>();
		SQLiteDatabase sdb=getReadableDatabase();
		String sql="select * from " + TABLE_NAME+" ORDER BY take_time DESC";
		Cursor cursor=sdb.rawQuery(sql, null);
		int count=cursor.getCount();
		if(count>0){
			if(cursor.moveToFirst()){
				do{
					HashMap<String, String> tmp=new HashMap<String, String>();
					int len=colum_name.length;
					// Starts at 1 so _id never appears in the map.
					for(int i=1;i<len;i++){
						//对于求取时间距离的思路
						//将时间需要的字段单独进行处理
						//获得存入数据库的长整数、转换成字符串将其再转成长整型
						//使用格式化器计算出距离时间
						//再进行存入
						if(i==3){
							// take_time is stored as a long in text form; Long.valueOf throws
							// NumberFormatException on anything else, and the map gets
							// GetDistance's text instead of the raw value.
							String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						}
						else{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						// For sender_number the generic put above is overwritten with a padded
						// copy.
						if(i==9){
							String sender_number=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							// Left-pads with zeros to at least six characters, e.g. "42" becomes
							// "000042"; values of six or more characters pass through unchanged.
							while(sender_number.length()<6){
								sender_number="0"+sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",tmp.get(colum_name[9]));
						}
					}
				// Every list row starts with expanded set to "0"; this key is not a table column.
				tmp.put("expanded", "0");
				mlist.add(tmp);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mlist;
	}
	
	/**
	 * Same rows, order and formatting as GetAllImageList, typed as Object maps; the values are
	 * still Strings.
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem(){
		ArrayList<HashMap<String, Object>> mlist=new ArrayList<HashMap<String,Object>>();
		SQLiteDatabase sdb=getReadableDatabase();
		String sql="select * from " + TABLE_NAME+" ORDER BY take_time DESC";
		Cursor cursor=sdb.rawQuery(sql, null);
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
							String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						}
						else{
							tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
						}
						if(i==9){
							String sender_number=cursor.getString(cursor.getColumnIndex(colum_name[i]));
							while(sender_number.length()<6){
								sender_number="0"+sender_number;
							}
							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get",(String)(tmp.get(colum_name[9])));
						}
					}
				tmp.put("expanded", "0");
				mlist.add(tmp);
				}while(cursor.moveToNext());
			}
		}
		cursor.close();
		sdb.close();
		return mlist;
	}
	
	/**
	 * Fills the map from the first row with this pic_id; with no match it returns an empty map,
	 * and no expanded key is added here.
	 */
	public HashMap<String, String> GetItemByPicID(String pic_id){
		HashMap<String, String> tmp=new HashMap<String, String>();
		SQLiteDatabase sdb=getReadableDatabase();
		String sql="select * from " + TABLE_NAME+" where pic_id=?";
		Cursor cursor=sdb.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		if(cursor.moveToFirst()){
			int len=colum_name.length;
			for(int i=1;i<len;i++){
				//对于求取时间距离的思路
				//将时间需要的字段单独进行处理
				//获得存入数据库的长整数、转换成字符串将其再转成长整型
				//使用格式化器计算出距离时间
				//再进行存入
				if(i==3){
					String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
					tmp.put(colum_name[i], p_time);
				}
				else{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
				if(i==9){
					String sender_number=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while(sender_number.length()<6){
						sender_number="0"+sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		return tmp;
	}
	
	/**
	 * Like GetItemByPicID but matched on sender_number; the argument is compared with the stored
	 * value, not the zero-padded form this method returns.
	 */
	public HashMap<String, String> GetItemByUserNum(String sender_num){
		HashMap<String, String> tmp=new HashMap<String, String>();
		SQLiteDatabase sdb=getReadableDatabase();
		String sql="select * from " + TABLE_NAME+" where sender_number=?";
		Cursor cursor=sdb.rawQuery(sql, new String[] { String.valueOf(sender_num) });
		if(cursor.moveToFirst()){
			int len=colum_name.length;
			for(int i=1;i<len;i++){
				//对于求取时间距离的思路
				//将时间需要的字段单独进行处理
				//获得存入数据库的长整数、转换成字符串将其再转成长整型
				//使用格式化器计算出距离时间
				//再进行存入
				if(i==3){
					String str_time=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
					tmp.put(colum_name[i], p_time);
				}
				else{
					tmp.put(colum_name[i], cursor.getString(cursor.getColumnIndex(colum_name[i])));
				}
				if(i==9){
					String sender_number=cursor.getString(cursor.getColumnIndex(colum_name[i]));
					while(sender_number.length()<6){
						sender_number="0"+sender_number;
					}
					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get",tmp.get(colum_name[9]));
				}
			}
		}
		cursor.close();
		return tmp;
	}
	
	/**
	 * Adds one row unless Has_Imported finds the pic_id already stored, so repeated inserts of the
	 * same post are ignored. Most values must be Strings, Moneys must be an Integer, and
	 * sender_number may be any object since toString is used.
	 */
	public void InsertFlowItem(HashMap<String, Object> hashMap) {
		String pic_id = (String) hashMap.get("pic_id");
		if (!Has_Imported(pic_id)) {
			SQLiteDatabase sdb = getWritableDatabase();
			ContentValues contentValues = new ContentValues();
			contentValues.put("pic_id", (String) hashMap.get("pic_id"));
			contentValues.put("pic_url", (String) hashMap.get("pic_url"));
			contentValues.put("take_time", (String) hashMap.get("take_time"));
			// The incoming key z_num feeds the collect_num column.
			contentValues.put("collect_num", (String) hashMap.get("z_num"));
			contentValues.put("message", (String) hashMap.get("message"));
			contentValues.put("sender", (String) hashMap.get("sender"));
			String number=hashMap.get("sender_number").toString();
			Log.e("sender_num_insert", number);
			contentValues.put("sender_number", number);
			String str_p=(String)hashMap.get("praised");
			// Only the exact string "0" stores 0; any other text stores 1, and a missing praised
			// or followed key throws NullPointerException.
			int int_p=1;
			if(str_p.equals("0")){
				int_p=0;
			}
			String str_f=(String)hashMap.get("followed");
			int int_f=1;
			if(str_f.equals("0")){
				int_f=0;
			}
			contentValues.put("praised", int_p);
			contentValues.put("followed", int_f);
			int money=(Integer)hashMap.get("Moneys");
			contentValues.put("money", money);
			String location=(String)hashMap.get("location");
			contentValues.put("location", location);
			sdb.insert(TABLE_NAME, null, contentValues);
		}
	}
	
	/**
	 * Counts rows with this pic_id and reports whether there is at least one; the count is read by
	 * its generated column name count(*).
	 */
	private boolean Has_Imported(String pic_id) {
		SQLiteDatabase db = getReadableDatabase();
		String sql = "select count(*) from " + TABLE_NAME
				+ " where pic_id=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(pic_id) });
		if (cursor.moveToFirst()) {
			int len = cursor.getInt(cursor.getColumnIndex("count(*)"));
			if (len > 0) {
				cursor.close();
				return true;
			}
		}
		cursor.close();
		return false;
	}
	
	/**
	 * Sets collect_num to num and marks the post as praised for rows with this pic_id; with no
	 * match nothing changes.
	 */
	public void UpdatePraiseNumber(String pic_id,int num){
		SQLiteDatabase sdb=getWritableDatabase();
		ContentValues cv=new ContentValues();
		cv.put("collect_num",num);
		String where="pic_id=?";
		cv.put("praised", 1);
		String[] wherValue = { pic_id };
		sdb.update(TABLE_NAME, cv, where, wherValue);
	}
	
	public void UpdateFollowState(String sender_num,boolean is_followed){
		SQLiteDatabase sdb=getWritableDatabase();
		ContentValues cv=new ContentValues();
		// The boolean is stored as 1 or 0, matching the values InsertFlowItem writes.
		cv.put("followed",is_followed);
		// Matched by sender number, so every post from that sender changes follow state together.
		String where="sender_number=?";
		String[] wherValue = { sender_num };
		sdb.update(TABLE_NAME, cv, where, wherValue);
	}
	
	public void DeleteRecord(String pic_id){
		SQLiteDatabase sdb=getWritableDatabase();
		String where="pic_id=?";
		String[] whereValue={pic_id};
		sdb.delete(TABLE_NAME, where, whereValue);
	}
	
	/**
	 * Removes all rows but keeps the table.
	 */
	public void ClearTable(){
		SQLiteDatabase sdb=getWritableDatabase();
		String sql="Delete from "+TABLE_NAME;
		sdb.execSQL(sql);
	}
}
