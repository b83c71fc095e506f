package com.mitaza.doorbell.bean;

/**
 * One entry of a doorbell's call log. dir (yyyyMMdd_HHmmss) names the record and the folder its
 * pictures are saved in (path); sheet counts the pictures received so far.
 */
public class PhoneRecord {
    public int sheet;
    public short year;
    public byte month;
    public byte day;
    public byte hour;
    public byte minute;
    public byte second;
    public boolean hasSendReqImgCmd;
    public String usename;
    public byte envntState;
    public String dir;
    public String path;
    public String datetime;
}
