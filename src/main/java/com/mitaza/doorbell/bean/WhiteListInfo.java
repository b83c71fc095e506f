/*
 * Holds one entry's name, pwd and dwPriority; pwd starts empty, name null.
 */
package com.mitaza.doorbell.bean;

public class WhiteListInfo {
	public String name;
	public String pwd = "";
	public int dwPriority;
}
