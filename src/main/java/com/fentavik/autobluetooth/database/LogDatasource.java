/*
 * Stores and reads timestamped log rows in the autobluetooth_log table through one shared
 * SQLiteDatabase from DatabaseHelper. Each data method wraps its work in openConnection and
 * closeConnection, which hand out and take back a random UUID while holding a lock on the open-id
 * list. The writable database is created on the first open. Errors inside the data methods are
 * printed and swallowed, so callers get no exception, and getAllLogs may return an empty or
 * partial list.
 */
package com.fentavik.autobluetooth.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.fentavik.autobluetooth.database.mapper.LogMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class LogDatasource {
	// bit to store the number of open connections
	// to the DB
	private static LogDatasource instance;
	private int connectionCount=0;
	static final Object lock = new Object();
	/**
	 * Holds one UUID for each caller that is between openConnection and closeConnection. Its size
	 * is the count that gets logged, and it is the monitor both methods lock on.
	 */
	private List openConnections;
	private SQLiteDatabase database;
	private DatabaseHelper helper;
	private Context context;
	
	public LogDatasource(Context context) {
		super();
		this.context = context;
		helper = DatabaseHelper.getInstance(context);
		openConnections = new ArrayList();
	}	
	
	// EXPLICIT METHODS FOR SINGLETON PATTEN
	public static synchronized LogDatasource getInstance(Context context) { 
		if (instance == null) instance = new LogDatasource(context);
		return instance;
	}


	public UUID openConnection()
    {
        synchronized(openConnections)
        {
            if(database==null)
            { 
                Log.d("open","Creating connection to database");
                database = helper.getWritableDatabase(); 
            }

            UUID connectionID = UUID.randomUUID();
            openConnections.add(connectionID);
            connectionCount++;
            Log.d("open","dbConnectionCount "+ openConnections.size());
            return connectionID;
        }
    }
    
    public void closeConnection(UUID connectionID)
    {
        synchronized(openConnections)
        {

            // A null id is ignored, so a data method whose openConnection threw can still call
            // this from its finally block.
            if(null != connectionID)
            {
                connectionCount--;
                openConnections.remove(connectionID);
                Log.d("close","dbConnectionCount "+ openConnections.size());
                // Reaching zero only logs; the database field is kept and reused by the next
                // openConnection.
                if(openConnections.size() == 0)
                { 
                    Log.d("close","Closing connection to database");
                }
            }

        }
    }
	// INSERT DATA METHODS
	
	public  void insertLog(String text)
	{
		Log.d("AutoBluetoothDatasource", "insertLog");
		
		UUID connectionID = null;
		
		
		try
		{
			ContentValues values = new ContentValues();
			// Stored as epoch milliseconds; deleteOldLogs and the newest-first ordering in
			// getAllLogs both compare this value.
			values.put("log_timestamp", System.currentTimeMillis());
			values.put("log_text", text);
			
			connectionID = this.openConnection();
			database.insert("autobluetooth_log", null, values);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			this.closeConnection(connectionID);
		}
	}

    public  List<LogEntry> getAllLogs(boolean getLatestLogsOnly)
    {
        Log.d("AutoBluetoothDatasource", "getAllLogs");

        List<LogEntry> logs = new ArrayList<LogEntry>();
        Cursor cursor = null;

        UUID connectionID = null;


        try
        {
            connectionID = this.openConnection();

            String[] cols = LogMapper.COLUMNS;
            cursor = database.query("autobluetooth_log", 
                            cols, 
                            null, 
                            null,
                            null, 
                            null, 
                            null);

            // Rows come newest first, so the LIMIT keeps the 100 most recent; with 250 rows
            // stored, only the 100 with the largest timestamps are returned.
            String sql = "SELECT log_timestamp, log_text FROM autobluetooth_log ORDER BY log_timestamp DESC ";
                            
            if(getLatestLogsOnly)
                sql+=" LIMIT 100";

            cursor.close();
            cursor = database.rawQuery(sql, null);

            // An empty result is already after last, so the loop is skipped and the list stays
            // empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) 
            {
                LogEntry entry = LogMapper.fromCursor(cursor);
                logs.add(entry);
                cursor.moveToNext();
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if(cursor!=null)
                cursor.close();
            this.closeConnection(connectionID);
        }

        return logs;
    }

	// UPDATE METHODS

	public  void deleteOldLogs()
	{
		Log.d("AutoBluetoothDatasource", "deleteOldLogs");
		
		UUID connectionID = null;
		
		try
		{
			connectionID = this.openConnection();
						
			// Delete logs older than seven days
			long period = 7;
			long current = System.currentTimeMillis();
			// Seven days is 604,800,000 ms; with current at 1,000,000,000,000 the cutoff is
			// 999,395,200,000, and only rows strictly older than that are deleted.
			long millsToSubtract = TimeUnit.MILLISECONDS.convert(period, TimeUnit.DAYS);
			long before = current - millsToSubtract;
			
			Log.d("deleteOldLogs", "current "+current);
			Log.d("deleteOldLogs", "before "+before);
			
			database.delete("autobluetooth_log", "log_timestamp < ? ", 
					new String[]{""+before});
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			this.closeConnection(connectionID);
		}
	}
	
	public  void deleteAllLogs()
	{
		Log.d("AutoBluetoothDatasource", "deleteAllLogs");
		
		UUID connectionID = null;
		
		try
		{
			connectionID = this.openConnection();
						
			// A null where clause deletes every row.
			database.delete("autobluetooth_log", null, null);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			this.closeConnection(connectionID);
		}
	}
}
