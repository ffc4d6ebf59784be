/*
 * Keeps one row of scan-record text fields per MAC address in a SQLite table and reads those rows
 * back. The open helper creates the table on first open and drops and rebuilds it when the version
 * rises. insert adds or replaces a row by its MAC key, and the query methods read one column or
 * every row. delete empties the table. Each method gets its database through the helper, and every
 * method that opens a cursor closes it.
 */
package com.zalvania.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {

	private Context context;
	public static final String DATABSE_NAME = "DB_ZALVANIA";
	public static final String TABLE_NAME = "TAB_BRTINFO";
	public static final int VERSION = 2;

	/**
	 * 开始时间
	 */
	public static final String STIME = "stime";
	/**
	 * 结束时间
	 */
	public static final String ETIME = "etime";
	/**
	 * 使用时间
	 */
	public static final String UTIME = "utime";

	/**
	 * 距离
	 */
	public static final String DISTANCES = "distances";

	/**
	 * 标示，主键
	 */
	public static final String MACADDR = "macaddr";

	/**
	 * 温度
	 */
	public static final String TEMPERATURE = "temperature";

	/**
	 * 电量
	 */
	public static final String ELECTRICITY = "electricity";
	
	/**
	 * 硬件类型
	 */
	public static final String HARDWARETYPE = "hardwareType";
	
	
	/**
	 * The version argument is never used; VERSION is always passed on, so an existing database
	 * below version 2 triggers onUpgrade.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, VERSION);
		this.context = context;
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			DatabaseErrorHandler errorHandler) {
		super(context, name, factory, VERSION, errorHandler);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createTable());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // Every stored record is lost on upgrade, whatever oldVersion was, because the table is
		 // dropped and rebuilt empty.
		 db.execSQL("DROP TABLE " + TABLE_NAME);
		 db.execSQL(createTable());
	}
	
	/**
	 * Builds "CREATE TABLE TAB_BRTINFO(macaddr TEXT PRIMARY KEY ,stime TEXT,…,hardwareType TEXT);"
	 * with every column stored as TEXT.
	 */
	private String createTable() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
		sb.append(MACADDR).append(" TEXT PRIMARY KEY ").append(",");
		sb.append(STIME).append(" TEXT").append(",");
		sb.append(ETIME).append(" TEXT").append(",");
		sb.append(UTIME).append(" TEXT").append(",");
		sb.append(DISTANCES).append(" TEXT").append(",");
		sb.append(TEMPERATURE).append(" TEXT").append(",");
		sb.append(ELECTRICITY).append(" TEXT").append(",");
		sb.append(HARDWARETYPE).append(" TEXT").append(");");
		return sb.toString();
	}

	/**
	 * 更新 、插入数据,如果不存在就插入，存在就更新
	 */
	public boolean insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// replace is SQLite INSERT OR REPLACE. A row whose macaddr already exists is deleted and
		// inserted again, so any column left out of values becomes null. It returns -1 on failure,
		// which yields false.
		long rowId = db.replace(TABLE_NAME, null, values);
		if (rowId > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 根据标示查询距离
	 */
	public String queryDistances(String cloumname) {
		SQLiteDatabase db = getReadableDatabase();
		 // Returns "" both when the database is not open and when no row matches, so callers
		 // cannot tell those cases apart.
		 if(db.isOpen()){
			 Cursor cursor = db.query(TABLE_NAME, new String[] { DISTANCES }, MACADDR + " =?",
					new String[] { cloumname }, null, null, null);
			 if(cursor.moveToNext()){
			     String  distances = cursor.getString(0);
				    cursor.close();
				 return distances;
			 }
			 cursor.close();
		 }
		 return "";
	}
	
	public String queryStime(String cloumname){
		SQLiteDatabase db = getReadableDatabase();
		// Same lookup as queryDistances but without the isOpen check. The cursor is closed on both
		// the found and not-found paths.
		Cursor cursor = db.query(TABLE_NAME, new String[] { STIME }, MACADDR + " =?",
				new String[] { cloumname }, null, null, null);
		if (cursor.moveToNext()) {
			String stime = cursor.getString(0);
			cursor.close();
			return stime;
		}
		cursor.close();
		return "";
	}
	
	/**
	 * 查询所有表中类
	 */
	public List<BRTScanRecode> queryAll() {
		SQLiteDatabase db = getReadableDatabase();
		// The projection order fixes the indexes read below: 0 is macaddr and 7 is hardwareType.
		// Reordering the array without changing the getString indexes would put values into the
		// wrong setters.
		Cursor cursor = db.query(TABLE_NAME, new String[] { MACADDR, STIME, ETIME, UTIME, DISTANCES, TEMPERATURE, ELECTRICITY,HARDWARETYPE }, null,
				null, null, null, null);
		
		List<BRTScanRecode> list = new ArrayList<BRTScanRecode>();
		// An empty table skips the loop and returns an empty list, never null.
		while (cursor.moveToNext()) {
			BRTScanRecode r = new BRTScanRecode();
			r.setMacAddr(	cursor.getString(0) );
			r.setStartTime( cursor.getString(1) );
			r.setEndTime( cursor.getString(2) );
			r.setUseTime( cursor.getString(3) );
			r.setDistances( cursor.getString(4) );
			
			r.setTemperature( cursor.getString(5) );
			r.setElectricity( cursor.getString(6) );
			r.setHardwareType( cursor.getString(7) );
			list.add(r);
		}
		cursor.close();
		return list;
	}
	
	
	/**
	 * 删除
	 */
	public boolean delete() {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause deletes every row. The method returns false when the table was
		// already empty, because rowCount is then 0.
		int rowCount = db.delete(TABLE_NAME, null, null);
		if (rowCount > 0) {
			return true;
		}
		return false;
	}
}
