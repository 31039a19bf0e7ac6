/*
 * Holds one log row: its epoch-millisecond timestamp and its text, filled by LogMapper and shown
 * by LogAdapter.
 */
package com.fentavik.autobluetooth.database;

public class LogEntry 
{
	private long timestamp;
	private String text;
	
	public long getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	
}
