/*
 * Pairs a growable list of URL strings with a time string and a flag, all starting empty or false.
 */
package com.mitaza.doorbell.bean;

import java.util.ArrayList;
import java.util.List;

public class LogPicBean {
	private static final long serialVersionUID = 2189052605715370758L;
	public List<String> urlList;
	public String time;
	public boolean isShowAll;

	public LogPicBean() {
		urlList = new ArrayList<String>(3);
		time = "";
		isShowAll = false;
	}
}
