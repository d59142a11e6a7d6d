/*
 * Stores the daily hottest photo feed in the daily_hottest_list table and turns its rows into
 * string maps for callers. Rows enter through InsertFlowItem, which skips any pic_id already
 * present, and are changed afterwards by pic_id or by sender number. Every read path walks
 * colum_name from index 1, replaces take_time with the text from FormatterTime.GetDistance, and
 * left-pads sender_number with zeros to six characters. The helper shares its database file and
 * version with other helpers through DBTableConfig.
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

public class DailyHottestPhotobase extends SQLiteOpenHelper {
		
	private static final String DATABASE_NAME=DBTableConfig.DATABASE_NAME;

	private static final String TABLE_NAME="daily_hottest_list";
	private static final int DATABASE_VERSION=DBTableConfig.TABLE_VERSION;
	/**
	 * Column order matters because readers address columns by index: 3 is take_time, 4
	 * collect_num, 7 praised, 8 followed and 9 sender_number. Index 0 (_id) is never copied into
	 * result maps.
	 */
	private  String colum_name[]={"_id","pic_id","pic_url","take_time","collect_num",
			"message","sender","praised","followed","sender_number","money","location"};
	/**
	 * Kept so onCreate can build the message helper with the same context.
	 */
	private Context mContext;
	public DailyHottestPhotobase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext=context;
	}

	/**
	 * SQLiteOpenHelper calls this only when the shared database is new. It then also runs
	 * DailyHottestMessagebase.onCreate on the same database object, so both tables are created in
	 * that one pass.
	 */
	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
		// take_time is read back with Long.valueOf, so it must hold a whole number as text.
		// praised and followed hold 0 or 1.
		String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pic_id INTEGER not null,"        
				+ "pic_url text not null,"
                + "take_time datetime not null,"	
                + "collect_num INTEGER DEFAULT '0',"
                + "message text DEFAULT '',"
                + "sender varchar(100) DEFAULT '',"
                + "praised boolean DEFAULT '0',"
                + "followed boolean DEFAULT '0',"
				+ "sender_number varchar(100) DEFAULT '',"
				+ "money int DEFAULT '0',"
				+ "location varchar(100) DEFAULT ''"
				+ ")";

		sqLiteDatabase.execSQL(sql);

		DailyHottestMessagebase dailyHottestMessagebase=new DailyHottestMessagebase(mContext);
		dailyHottestMessagebase.onCreate(sqLiteDatabase);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i2) {
			
	}
	/**
	 * Returns every row, newest take_time first, as a map keyed by column name without _id, plus
	 * an "expanded" entry. An empty table gives an empty list. The database is closed before
	 * returning.
	 */
	public ArrayList<HashMap<String, String>> GetAllImageList(){
		ArrayList<HashMap<String, String>> mlist=new ArrayList<HashMap<String, String>>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" ORDER BY "+colum_name[3]+" DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();
		if(count > 0){
			HashMap<String, String> tmp=new HashMap<String, String>();
			if(cursor.moveToFirst())
			{
				do
				{
					tmp=new HashMap<String, String>();
					int len = colum_name.length;
					for(int i=1; i<len; i++){	
						if(i==3){
							String str_time=cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							// Long.valueOf throws NumberFormatException if take_time is not
							// numeric text, which aborts the whole read.
							String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						}
						else {
							tmp.put(colum_name[i],cursor.getString(cursor
									.getColumnIndex(colum_name[i])));
						}
						// The else branch already stored the raw sender_number, and this
						// overwrites it with a zero-padded copy. For example, "42" becomes
						// "000042" and "" becomes "000000", while values of six or more characters
						// stay as they are.
						if(i==9){
							String sender_number=cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							while(sender_number.length()<6){
								sender_number="0"+sender_number;
							}

							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get", tmp.get(colum_name[9]));
						}
					}
					// No table column backs this key; every row starts with it set to "0".
					tmp.put("expanded", "0");
					mlist.add(tmp);
				}
				while(cursor.moveToNext());
			}
			
		}
		cursor.close();
		sdb.close();
		return mlist;
	}
	
	/**
	 * Uses the same rows, order and conversions as GetAllImageList, but the maps are typed for
	 * Object values. Every value put here is still a String.
	 */
	public ArrayList<HashMap<String, Object>> GetAllImageItem(){
		ArrayList<HashMap<String, Object>> mlist=new ArrayList<HashMap<String, Object>>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" ORDER BY "+colum_name[3]+" DESC";
		Cursor cursor = sdb.rawQuery(sql, null);
		int count = cursor.getCount();
		if(count > 0){
			HashMap<String, Object> tmp=new HashMap<String, Object>();
			if(cursor.moveToFirst())
			{
				do
				{
					tmp=new HashMap<String, Object>();
					int len = colum_name.length;
					for(int i=1; i<len; i++){	
						if(i==3){
							String str_time=cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
							tmp.put(colum_name[i], p_time);
						}
						else {
							tmp.put(colum_name[i],cursor.getString(cursor
									.getColumnIndex(colum_name[i])));
						}
						if(i==9){
							String sender_number=cursor.getString(cursor
									.getColumnIndex(colum_name[i]));
							while(sender_number.length()<6){
								sender_number="0"+sender_number;
							}

							tmp.put(colum_name[i], sender_number);
							Log.e("sender_num_get", (String) tmp.get(colum_name[9]));
						}
					}
					tmp.put("expanded", "0");
					mlist.add(tmp);
				}
				while(cursor.moveToNext());
			}
			
		}
		cursor.close();
		sdb.close();
		return mlist;
	}

	/**
	 * Copies only the first row whose pic_id matches. With no match the map comes back empty, not
	 * null.
	 */
	public HashMap<String, String> GetItemByPicID(String pic_id){
		HashMap<String, String> tmp=new HashMap<String, String>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where pic_id=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{pic_id});

		if(cursor.moveToFirst())
		{
				int len = colum_name.length;
				for(int i=1; i<len; i++){
					if(i==3){
						String str_time=cursor.getString(cursor
								.getColumnIndex(colum_name[i]));
						String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
						tmp.put(colum_name[i], p_time);
					}
					else {
						tmp.put(colum_name[i],cursor.getString(cursor
								.getColumnIndex(colum_name[i])));
					}
					if(i==9){
						String sender_number=cursor.getString(cursor
								.getColumnIndex(colum_name[i]));
						while(sender_number.length()<6){
							sender_number="0"+sender_number;
						}

						tmp.put(colum_name[i], sender_number);
						Log.e("sender_num_get", tmp.get(colum_name[9]));
					}
				}
		}

		cursor.close();
		return tmp;
	}
	/**
	 * Works like GetItemByPicID but is keyed on sender_number. The argument is compared with the
	 * stored, unpadded value, so it must be given without the six-digit padding the readers add.
	 */
	public HashMap<String, String> GetItemByUserNum(String sender_num){
		HashMap<String, String> tmp=new HashMap<String, String>();
		SQLiteDatabase sdb=this.getReadableDatabase();
		String sql="select * from "+TABLE_NAME+" where sender_number=?";
		Cursor cursor = sdb.rawQuery(sql, new String[]{sender_num});

		if(cursor.moveToFirst())
		{
			int len = colum_name.length;
			for(int i=1; i<len; i++){
				if(i==3){
					String str_time=cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					String p_time=new FormatterTime().GetDistance(Long.valueOf(str_time));
					tmp.put(colum_name[i], p_time);
				}
				else {
					tmp.put(colum_name[i],cursor.getString(cursor
							.getColumnIndex(colum_name[i])));
				}
				if(i==9){
					String sender_number=cursor.getString(cursor
							.getColumnIndex(colum_name[i]));
					while(sender_number.length()<6){
						sender_number="0"+sender_number;
					}

					tmp.put(colum_name[i], sender_number);
					Log.e("sender_num_get", tmp.get(colum_name[9]));
				}
			}
		}

		cursor.close();
		return tmp;
	}
	
	/**
	 * Inserts one feed item unless a row with its pic_id already exists, so repeated imports of
	 * the same photo are ignored. Map keys differ from column names here: z_num fills collect_num
	 * and Moneys fills money.
	 */
	public void InsertFlowItem(HashMap<String, Object> hashMap){
		String pic_id=(String) hashMap.get("pic_id");
		if(!Has_Imported(pic_id)){
			SQLiteDatabase sdb=this.getWritableDatabase();
			ContentValues cValue=new ContentValues();
			cValue.put("pic_id", (String) hashMap.get("pic_id"));
			cValue.put("pic_url", (String) hashMap.get("pic_url"));
			cValue.put("take_time",(String) hashMap.get("take_time"));
			cValue.put("collect_num", (String) hashMap.get("z_num"));
			cValue.put("message", (String) hashMap.get("message"));
			cValue.put("sender", (String) hashMap.get("sender"));
			// toString is used here, not a cast, so sender_number may arrive as any object; a
			// missing key throws NullPointerException.
			String number = hashMap.get("sender_number").toString();
			Log.e("sender_num_insert", number);
			cValue.put("sender_number",number);
			String praised_get=(String) hashMap.get("praised");
			// Any value other than "0" counts as true, so "1" or "yes" both store 1. A missing
			// praised or followed key throws NullPointerException at equals.
			int praised=1;
			if(praised_get.equals("0"))
				praised=0;

			String followed_get=(String) hashMap.get("followed");
			int followed=1;
			if(followed_get.equals("0"))
				followed=0;
			
			cValue.put("praised",praised);
			cValue.put("followed",followed);

			// The value must be an Integer in the map; a missing Moneys key fails when unboxed.
			int moneys=(Integer) hashMap.get("Moneys");
			cValue.put("money", moneys);

			String location=(String) hashMap.get("location");
			cValue.put("location", location);

			sdb.insert(TABLE_NAME, null, cValue);
		}
		
	}
	
/**
 * Reports whether at least one row already has this pic_id. The result column is looked up by its
 * literal name "count(*)".
 */
private boolean Has_Imported(String pic_id){
	SQLiteDatabase sdb=this.getReadableDatabase();		
	   String sql="select count(*) from "+ TABLE_NAME +" where pic_id=?";
	   Cursor cursor=sdb.rawQuery(sql, new String[]{pic_id});
	   if(cursor.moveToFirst())
	   {
		   int count=cursor.getInt(cursor.getColumnIndex("count(*)"));
		   if(count > 0){
			   cursor.close();
			   return true;
		   }
	   }
	   cursor.close();
	   return false;
   }
	

	
	/**
	 * Sets collect_num to the given count and marks praised as 1 on every row with this pic_id.
	 * Nothing changes when no row matches.
	 */
	public void UpdatePraiseNumber(String pic_id,int num){
		SQLiteDatabase sdb=this.getWritableDatabase();
		ContentValues cValue = new ContentValues();
		cValue.put(this.colum_name[4], num);
		String where_string = "pic_id=?";
		cValue.put(this.colum_name[7], 1);
		
		String[] params = {pic_id};
		sdb.update(TABLE_NAME, cValue,where_string, params);
	}
	/**
	 * Applies the follow flag to every row from this sender, since one sender can own many rows.
	 * Matching uses the stored, unpadded sender_number.
	 */
	public void UpdateFollowState(String sender_num,boolean follow_state){
		SQLiteDatabase sdb=this.getWritableDatabase();
		ContentValues cValue = new ContentValues();
		cValue.put(this.colum_name[8], follow_state);
		String where_string = "sender_number=?";		

		String[] params = {sender_num};
		sdb.update(TABLE_NAME, cValue,where_string, params);
		
	}
	/**
	 * Removes every row with this pic_id, not just the first.
	 */
	public void DeleteRecord(String pic_id){
		SQLiteDatabase sdb=this.getWritableDatabase();
		String where_string="pic_id=?";
		String[] params = {pic_id};
		sdb.delete(TABLE_NAME,where_string, params);
	}
	
	 /**
	  * Empties the table but keeps it and its schema. AUTOINCREMENT still prevents old _id values
	  * from being reused.
	  */
	 public void ClearTable()
     {
 		SQLiteDatabase sdb=this.getWritableDatabase();
         String sql = "Delete from "+TABLE_NAME;
 		sdb.execSQL(sql);
     }
}
