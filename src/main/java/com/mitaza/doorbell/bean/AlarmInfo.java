/*
 * Mutable holder for one alarm: a date and time split into separate fields, plus strings.
 */
package com.mitaza.doorbell.bean;

public class AlarmInfo {
	public int sheet;
	public short year;
	public byte month;
	public byte day;
	public byte hour;
	public byte minute;
	public byte second;
	public boolean hasSendReqImgCmd;
	public int eventType;
	public String dir;
	public String path;
	public String datetime;
}
