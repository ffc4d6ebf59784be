/*
 * Stores per-beacon records in one SQLite table keyed by MAC address, with every other column
 * stored as TEXT. The table is created on first open and dropped and rebuilt when DATABASE_VERSION
 * rises, so stored rows do not survive an upgrade. insert upserts a row through replace, and the
 * two query methods read one column for a given MAC. listAll maps every row to a BeaconRecord, and
 * deleteAll empties the table.
 */
package com.zalvania.sdk.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * BeaconDatabaseHelper持久化对象
 */
public final class BeaconDatabaseHelper extends SQLiteOpenHelper
{
    // 数据库版本
    private static final int DATABASE_VERSION = 2;
    
    // 表名
    private static final String TABLE_NAME = "TAB_BRTINFO";
    
    /**
     * These are the column names. MACADDR is the primary key, so each address has at most one row.
     */
    private static final String MACADDR = "macaddr";
    
    private static final String STIME = "stime";
    
    private static final String ETIME = "etime";
    
    private static final String UTIME = "utime";
    
    private static final String DISTANCES = "distances";
    
    private static final String TEMPERATURE = "temperature";
    
    private static final String ELECTRICITY = "electricity";

    private static final String HARDWARE_TYPE = "hardwareType";
    
    private Context context;
    
    /**
     * <默认构造函数>
     */
    public BeaconDatabaseHelper(Context context, String name)
    {
        
        // Passes no cursor factory. DATABASE_VERSION given here decides whether onCreate or
        // onUpgrade runs when the database is opened.
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        String sql = BeaconDatabaseHelper.createTableSql();
        db.execSQL(sql);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // DROP TABLE without IF EXISTS fails if the table is missing. Otherwise all existing rows
        // are lost before the table is rebuilt.
        String sql = "DROP TABLE " + TABLE_NAME;
        db.execSQL(sql);
        sql = BeaconDatabaseHelper.createTableSql();
        db.execSQL(sql);
    }
    
    /**
     * Produces "CREATE TABLE TAB_BRTINFO(macaddr TEXT PRIMARY KEY ,stime TEXT,...,hardwareType
     * TEXT);" with the eight columns in the order listAll reads them.
     */
    private static String createTableSql()
    {
        StringBuffer sql = new StringBuffer();
        sql.append("CREATE TABLE ");
        sql.append(TABLE_NAME);
        sql.append("(");
        
        sql.append(MACADDR).append(" TEXT PRIMARY KEY ,");
        sql.append(STIME).append(" TEXT,");
        sql.append(ETIME).append(" TEXT,");
        sql.append(UTIME).append(" TEXT,");
        sql.append(DISTANCES).append(" TEXT,");
        sql.append(TEMPERATURE).append(" TEXT,");
        sql.append(ELECTRICITY).append(" TEXT,");
        sql.append(HARDWARE_TYPE).append(" TEXT");
        sql.append(");");
        
        return sql.toString();
    }
    
    /**
     * replace inserts a row, or on a matching macaddr deletes the old row and inserts the new one,
     * so columns absent from values end up null. It returns the new row id, or -1 on error, so
     * true means the row was written.
     */
    public boolean insert(ContentValues values)
    {
        // 获取SQLiteDatabase实例
        SQLiteDatabase db = this.getWritableDatabase();
        // 插入数据库中
        long ins = db.replace(TABLE_NAME, null, values);
        
        // 判断是否加入成功
        if (ins > 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * SQLite column names are case-insensitive, so MACADDR matches the macaddr column, while the
     * address value is compared case-sensitively. No matching row gives an empty string, and a
     * stored null comes back as null.
     */
    public String queryDistances(String macaddr)
    {
        // 获取数据库实例
        SQLiteDatabase db = this.getReadableDatabase();
        
        // 查询
        Cursor cursor = db.query(TABLE_NAME, new String[] {DISTANCES},
                "MACADDR =?",
                new String[] {macaddr},
                null,
                null,
                null);
        if (cursor.moveToNext())
        {
            String distances = cursor.getString(0);
            cursor.close();
            return distances;
        }
        cursor.close();
        return "";
    }
    
    /**
     * Same lookup as queryDistances, but for the stime column.
     */
    public String queryStartTime(String macaddr)
    {
        // 获取数据库实例
        SQLiteDatabase db = this.getReadableDatabase();
        
        // 查询
        Cursor cursor = db.query(TABLE_NAME, new String[] {STIME},
                "MACADDR =?",
                new String[] {macaddr},
                null,
                null,
                null);
        if (cursor.moveToNext())
        {
            String time = cursor.getString(0);
            cursor.close();
            return time;
        }
        cursor.close();
        return "";
    }
    
    public List<BeaconRecord> listAll()
    {
        // 获取数据库实例
        SQLiteDatabase db = this.getReadableDatabase();
        
        // 查询
        Cursor cursor = db.query(TABLE_NAME,
                new String[] {MACADDR, STIME, ETIME, UTIME, DISTANCES, TEMPERATURE, ELECTRICITY, HARDWARE_TYPE},
                null,
                null,
                null,
                null,
                null);
        List<BeaconRecord> list = new ArrayList<BeaconRecord>();
        BeaconRecord br = null;
        while (cursor.moveToNext())
        {
            br = new BeaconRecord();
            // Cursor indices follow the projection order above, starting at macaddr in column 0.
            br.setMacAddr(cursor.getString(0));
            br.setStartTime(cursor.getString(1));
            br.setEndTime(cursor.getString(2));
            br.setUseTime(cursor.getString(3));
            br.setDistances(cursor.getString(4));
            br.setTemperature(cursor.getString(5));
            br.setElectricity(cursor.getString(6));
            br.setHardwareType(cursor.getString(7));
            list.add(br);
        }
        cursor.close();
        return list;
    }
    
    /**
     * A null where clause removes every row and returns the count, so false means the table was
     * already empty.
     */
    public boolean deleteAll()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        
        // 删除操作
        long del = db.delete(TABLE_NAME, null, null);
        if (del > 0)
        {
            return true;
        }
        return false;
    }
    
}
