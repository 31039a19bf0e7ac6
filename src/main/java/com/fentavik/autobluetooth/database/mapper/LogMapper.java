/*
 * Builds a LogEntry from the cursor's current row by position, so queries must select
 * log_timestamp first and log_text second.
 */
package com.fentavik.autobluetooth.database.mapper;

import android.database.Cursor;

import com.fentavik.autobluetooth.database.LogEntry;

public class LogMapper 
{
	public static final String[] COLUMNS	=	{	"log_timestamp",
													"log_text"};
	
	public static LogEntry fromCursor(Cursor cursor)
	{
		LogEntry entry = new LogEntry();
		entry.setTimestamp(cursor.getLong(0));
		entry.setText(cursor.getString(1));
		
		return entry;
	}
}
