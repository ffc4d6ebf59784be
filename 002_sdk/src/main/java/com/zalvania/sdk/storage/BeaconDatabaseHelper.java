/*
 * SQLite storage for beacon sightings, with one row per MAC address and every column stored as
 * TEXT. saveRecord inserts or overwrites the row for a MAC. The query methods read either one
 * column for a MAC or every row into BeaconRecord objects. clearRecords empties the table. Raising
 * the schema version drops and recreates the table, so all stored rows are lost.
 */
package com.zalvania.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class BeaconDatabaseHelper extends SQLiteOpenHelper {

	private static final String MACADDR = "macaddr";// mac address
	private static final String STARTTIME = "stime";// start time
	private static final String ENDTIME = "etime";// end time
	private static final String USETIME = "utime";// time taken
	private static final String TEMPERATURE = "temperature";// temperature
	private static final String ELECTRICITY = "electricity";// power
	private static final String DISTANCES = "distances";// distance
	private static final String HARDWARE_TYPE = "hardwareType";// hardware type

	/**
	 * table name
	 */
	private static final String TABLENAME = "TAB_BRTINFO";

	/**
	 * Changing this value triggers onUpgrade on the next open, which discards every stored row.
	 */
	private static final int DATABASEVERSION = 2;

	/**
	 * The version argument is not used; DATABASEVERSION is always passed to the superclass
	 * instead.
	 */
	public BeaconDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, DATABASEVERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(buildCreateTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The table is recreated empty rather than migrated, so existing rows do not survive an
		// upgrade.
		db.execSQL("DROP TABLE " + TABLENAME);
		db.execSQL(buildCreateTableSql());
	}

	private String buildCreateTableSql() {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE ").append(TABLENAME).append("(");
		// Making the MAC the primary key lets replace in saveRecord overwrite the earlier row for
		// the same device instead of adding a second one.
		sb.append(MACADDR).append(" TEXT PRIMARY KEY ,");
		sb.append(STARTTIME).append(" TEXT,");
		sb.append(ENDTIME).append(" TEXT,");
		sb.append(USETIME).append(" TEXT,");
		sb.append(DISTANCES).append(" TEXT,");
		sb.append(TEMPERATURE).append(" TEXT,");
		sb.append(ELECTRICITY).append(" TEXT,");
		sb.append(HARDWARE_TYPE).append(" TEXT);");
		return sb.toString();
	}

	public boolean saveRecord(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		// replace returns the new row id, or -1 on failure, so any positive id counts as saved.
		long saveTime = db.replace(TABLENAME, null, values);
		if (saveTime > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the distances column for the given MAC, or "" when no row matches or the database is
	 * not open.
	 */
	public String queryDistances(String macaddr) {

		SQLiteDatabase db = getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = db.query(TABLENAME, new String[] { DISTANCES }, MACADDR + " =?", new String[] { macaddr },
					null, null, null);
			if (cursor.moveToNext()) {
				String distances = cursor.getString(0);
				cursor.close();
				return distances;
			}
			cursor.close();
		}
		db.close();
		return "";
	}

	/**
	 * Returns the start time for the given MAC, or "" when no row matches.
	 */
	public String queryStartTime(String macaddr) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLENAME, new String[] { STARTTIME }, MACADDR + " =?", new String[] { macaddr }, null,
				null, null);
		if (cursor.moveToNext()) {
			String stime = cursor.getString(0);
			cursor.close();
			return stime;
		}
		cursor.close();
		db.close();
		return "";
	}

	/**
	 * The projection order fixes the getString indices 0 to 7 below, so reordering the columns
	 * means changing both places together.
	 */
	public List<BeaconRecord> queryAllRecords() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(TABLENAME,
				new String[] { MACADDR, STARTTIME, ENDTIME, USETIME, DISTANCES, TEMPERATURE, ELECTRICITY,
						HARDWARE_TYPE }, null, null, null, null, null);
		List<BeaconRecord> list = new ArrayList<BeaconRecord>();
		// An empty table yields an empty list, never null.
		while (c.moveToNext()) {
			BeaconRecord br = new BeaconRecord();
			br.setMacAddr(c.getString(0));
			br.setStartTime(c.getString(1));
			br.setEndTime(c.getString(2));
			br.setUseTime(c.getString(3));
			br.setDistances(c.getString(4));
			br.setTemperature(c.getString(5));
			br.setElectricity(c.getString(6));
			br.setHardwareType(c.getString(7));
			list.add(br);
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * A null where clause deletes every row and returns the count, so an already empty table
	 * reports false.
	 */
	public boolean clearRecords() {
		SQLiteDatabase db = getWritableDatabase();
		int delete = db.delete(TABLENAME, null, null);
		if(delete>0){
			return true;
		}
		db.close();
		return false;
	}
}
