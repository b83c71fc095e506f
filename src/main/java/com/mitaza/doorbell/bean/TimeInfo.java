/*
 * Groups three int fields, liveTime, talkTime and talkWaitTime, all defaulting to zero.
 */
package com.mitaza.doorbell.bean;

public class TimeInfo {
	public int liveTime;
	public int talkTime;
	public int talkWaitTime;
}
