/*
 * Wraps a SQLite database with a call log table and an SMS log table, opened writable on
 * construction through the inner SQLiteOpenHelper. Callers insert entries, read them newest first,
 * and trim each table to its 50 most recent rows, and close releases the helper. Inserting a call
 * with a positive duration also updates session counters in DialerState. Raising the schema
 * version drops both tables and recreates them, so all stored logs are discarded.
 */
package com.jalrato.odial.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.jalrato.odial.ui.CallLogEntry;
import com.jalrato.odial.ui.SmsLogEntry;

public class DbHelper {

    public static final String KEY_ID = "_id";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_TYPE = "type";
    public static final String KEY_TIME = "time";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_CONTENT = "content";
    
    /**
     * This column order fixes the indexes that readers of getCallLogs use: 0 id, 1 number, 2 type,
     * 3 time, 4 duration.
     */
    public static final String[] PROJECTION_CALL_LOG = new String[] {
        KEY_ID,
        KEY_NUMBER,
        KEY_TYPE,
        KEY_TIME,
        KEY_DURATION,
    };
    
    /**
     * Raising this number makes onUpgrade drop and recreate both tables, deleting every stored
     * log.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String CALL_LOG_TABLE = "log";
    private static final String SMS_LOG_TABLE = "sms_log";  
    
    private static final String DATABASE_NAME = "log.db";
    
    public static final Uri CONTENT_URI =
        Uri.parse("content://com.jalrato.odial/data/" + DATABASE_NAME + "/" + CALL_LOG_TABLE);
    
    private DbOpenHelper dbopenhelper;
    private SQLiteDatabase database;
    
    private Context context;

    /**
     * Opens the database at once, so a new instance is ready for queries without a separate open
     * call.
     */
    public DbHelper(Context context) {

    	this.context = context;
    	open();
    }
    

    /**
     * Each call builds a fresh helper and replaces both fields, and getWritableDatabase may create
     * or upgrade the file and throws if it cannot be opened.
     */
    public DbHelper open() throws SQLException
    {
        dbopenhelper = new DbOpenHelper(context);
        database = dbopenhelper.getWritableDatabase();

        return this;
    }

    public void createCallLog(CallLogEntry row)
    {
        ContentValues values = new ContentValues();
        values. put(KEY_NUMBER, row.number);
        values. put(KEY_TYPE, row.type);
        values. put(KEY_TIME, row.time);
        values. put(KEY_DURATION, row.duration);
        
	// Only calls that connected, with a duration above zero, count toward session statistics. The
	// counters change before the insert, so they still move even if insert fails and returns -1.
	if(row.duration>0){
	    DialerState.getInstance().incSuccessfullCallsInSession();
	    DialerState.getInstance().incCallDurationInSession(row.duration);
	}
        
        database.insert(CALL_LOG_TABLE, null, values);
    }
    
    public void deleteCallLog(int _id)
    {
    	database.execSQL("DELETE FROM " + CALL_LOG_TABLE + " WHERE " + KEY_ID + "=" + String.valueOf(_id));
    }
    
    public void deleteAllCallLogs() {
    	database.execSQL("DELETE FROM " + CALL_LOG_TABLE);
    }
    
    public void createSmsLog(SmsLogEntry row) 
    {
    	ContentValues values = new ContentValues();
    	values. put(KEY_NUMBER, row.number);
        values. put(KEY_TIME, row.time);
        values. put(KEY_CONTENT, row.content);
        
        database.insert(SMS_LOG_TABLE, null, values);
    }

    public Cursor getCallLogs()
    {
        // Sorted by time descending so the newest call comes first. The cursor is left on its
        // first row, and the caller must close it.
        Cursor cursor = database.query(CALL_LOG_TABLE,
                                           PROJECTION_CALL_LOG, 
                                           null,
                                           null,
                                           null,
                                           null,
                                           KEY_TIME + " desc");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * Returns the number of the most recent call, or an empty string when the log has no rows.
     */
    public String getLastDialerNumber() {
    	// The limit is appended to the orderBy argument, so the query yields at most one row.
    	Cursor cursor = database.query(CALL_LOG_TABLE,
                new String[] { KEY_NUMBER },
                null,
                null,
                null,
                null,
                KEY_TIME + " desc limit 1");
				
		String last_number = "";
				
		if (cursor == null) {
			last_number = "";
		}
				
		try {
			if (cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					last_number = cursor.getString(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return last_number;
		
    }
    
    /**
     * Works like getCallLogs, newest first and positioned on the first row, with column indexes 0
     * id, 1 number, 2 time, 3 content.
     */
    public Cursor getSmsLogs() {
    	Cursor cursor = database.query(SMS_LOG_TABLE,
                new String[] { KEY_ID, KEY_NUMBER, KEY_TIME, KEY_CONTENT },
                null,
                null,
                null,
                null,
                KEY_TIME + " desc");

        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    
    /**
     * Each statement keeps the 50 newest rows by time and deletes the rest. For example, with 53
     * call entries the 3 oldest are removed, and with 50 or fewer nothing is removed.
     */
    public void keepLast50Logs() {
    	database.execSQL("delete from " + CALL_LOG_TABLE + " where " + KEY_ID + " not in " + 
    			"( select " + KEY_ID + " from " + CALL_LOG_TABLE + " order by time desc limit 50 )");
    	
    	database.execSQL("delete from " + SMS_LOG_TABLE + " where " + KEY_ID + " not in " + 
    			"( select " + KEY_ID + " from " + SMS_LOG_TABLE + " order by time desc limit 50 )"); 
    }

    /**
     * Closes the helper's database, so the database field cannot be used again until open is
     * called.
     */
    public void close()
    {
        dbopenhelper.close();
    }

    /**
     * Creates both tables the first time the file is opened, and "if not exists" lets a create
     * statement run without error when its table already exists.
     */
    public class DbOpenHelper extends SQLiteOpenHelper
    {private static final String TABLE_CREATETOR =
                "create table if not exists " 
                        + CALL_LOG_TABLE
                        + "(" 
                        + KEY_ID
                        + " integer primary key autoincrement, "
                        + KEY_NUMBER
                        + " text not null, "
                        + KEY_TYPE
                        + " integer not null, "
                        + KEY_TIME
                        + " integer not null, "
                        + KEY_DURATION
                        + " integer not null)";
                        
        private static final String SMS_TABLE_CREATOR =
                "create table if not exists " 
                        + SMS_LOG_TABLE
                        + "(" 
                        + KEY_ID
                        + " integer primary key autoincrement, "
                        + KEY_NUMBER
                        + " text not null, "
                        + KEY_TIME
                        + " integer not null, "
                        + KEY_CONTENT
                        + " text not null)";

        

        public DbOpenHelper(Context context)
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

                @Override
        public void onCreate(SQLiteDatabase db)
        {
	    db.execSQL(TABLE_CREATETOR);
	    db.execSQL(SMS_TABLE_CREATOR);
        }
        
	/**
	 * Discards all existing rows instead of migrating them, then rebuilds both tables through
	 * onCreate.
	 */
	@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS " + CALL_LOG_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + SMS_LOG_TABLE);
            onCreate(db);
        }
    }
}
