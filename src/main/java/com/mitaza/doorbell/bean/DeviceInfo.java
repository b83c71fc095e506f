/*
 * Mutable record for one device: database id, identifiers, view credentials, connection status,
 * snapshot bitmap and per-device UI flags. Fields are public and also reachable through getters
 * and setters, which do nothing beyond plain reads and assignments, so either route has the same
 * effect. The two constructors differ only in whether DBID is set. Both force Online to false and
 * ShowTipsForFormatSDCard to true. No method validates input, and setters keep the references they
 * receive.
 */
package com.mitaza.doorbell.bean;

import android.graphics.Bitmap;

import com.mitaza.doorbell.R;

public class DeviceInfo {
    /**
     * Declared volatile, so a write on one thread is visible to reads on others; the second
     * constructor leaves it at 0 until setDBID runs.
     */
    public volatile long DBID;
    public String UUID;
    public String NickName;
    public String UID;
    public String View_Account;
    public String View_Password;
    public int Status;
    public int Mode;
    public Bitmap Snapshot;
    public int EventNotification;

    public int ChannelIndex;
    public boolean Online;
    public boolean ShowTipsForFormatSDCard;
    /**
     * Null after either constructor until setTimeInfo is called.
     */
    public TimeInfo timeInfo;
    public int liveUnLockEnable;
    /**
     * Three slots, each null until filled; nothing here resizes the array, so callers must keep to
     * indexes 0 to 2 unless setUserInfos swaps in another array.
     */
    public WhiteListInfo userInfos[] = new WhiteListInfo[3];
    public boolean isGetUserListInfo;
    /**
     * Starts true, while every other boolean flag below starts false.
     */
    public boolean isSafe = true;
    /**
     * Starts at -1 rather than the int default of 0.
     */
    public int postion = -1;
    public boolean isSelected = false;
    public boolean isCall = false;
    public boolean isShowSafeTips = false;
    public boolean isCheckSecurity = false;

    /**
     * Stores each argument as given, with no null or range checks; Mode, timeInfo and
     * liveUnLockEnable keep their defaults of 0, null and 0.
     */
    public DeviceInfo(long db_id, String uuid, String nickname, String uid, String view_acc, String view_pwd,
            int status, int event_notification, int camera_channel, Bitmap snapshot) {
        this.Status = R.string.connstus_connecting;
        this.DBID = db_id;
        this.UUID = uuid;
        this.NickName = nickname;
        this.UID = uid;
        this.View_Account = view_acc;
        this.View_Password = view_pwd;
        this.Status = status;
        this.EventNotification = event_notification;
        this.ChannelIndex = camera_channel;
        this.Snapshot = snapshot;
        this.Online = false;
        this.ShowTipsForFormatSDCard = true;
    }

    /**
     * Same as the other constructor, except DBID is never assigned and stays 0.
     */
    public DeviceInfo(String uuid, String nickname, String uid, String view_acc, String view_pwd, int status,
            int event_notification, int camera_channel, Bitmap snapshot) {
        this.Status = R.string.connstus_connecting;
        this.UUID = uuid;
        this.NickName = nickname;
        this.UID = uid;
        this.View_Account = view_acc;
        this.View_Password = view_pwd;
        this.Status = status;
        this.EventNotification = event_notification;
        this.ChannelIndex = camera_channel;
        this.Snapshot = snapshot;
        this.Online = false;
        this.ShowTipsForFormatSDCard = true;
    }

    public long getDBID() {
        return DBID;
    }

    public void setDBID(long DBID) {
        this.DBID = DBID;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String UUID) {
        this.UUID = UUID;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String UID) {
        this.UID = UID;
    }

    public String getView_Account() {
        return View_Account;
    }

    public void setView_Account(String view_Account) {
        View_Account = view_Account;
    }

    public String getView_Password() {
        return View_Password;
    }

    public void setView_Password(String view_Password) {
        View_Password = view_Password;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getMode() {
        return Mode;
    }

    public void setMode(int mode) {
        Mode = mode;
    }

    public Bitmap getSnapshot() {
        return Snapshot;
    }

    public void setSnapshot(Bitmap snapshot) {
        Snapshot = snapshot;
    }

    public int getEventNotification() {
        return EventNotification;
    }

    public void setEventNotification(int eventNotification) {
        EventNotification = eventNotification;
    }

    public int getChannelIndex() {
        return ChannelIndex;
    }

    public void setChannelIndex(int channelIndex) {
        ChannelIndex = channelIndex;
    }

    /**
     * False after construction; it changes only through setOnline or a direct write to Online.
     */
    public boolean isOnline() {
        return Online;
    }

    public void setOnline(boolean online) {
        Online = online;
    }

    public boolean isShowTipsForFormatSDCard() {
        return ShowTipsForFormatSDCard;
    }

    public void setShowTipsForFormatSDCard(boolean showTipsForFormatSDCard) {
        ShowTipsForFormatSDCard = showTipsForFormatSDCard;
    }

    public TimeInfo getTimeInfo() {
        return timeInfo;
    }

    public void setTimeInfo(TimeInfo timeInfo) {
        this.timeInfo = timeInfo;
    }

    public int getLiveUnLockEnable() {
        return liveUnLockEnable;
    }

    public void setLiveUnLockEnable(int liveUnLockEnable) {
        this.liveUnLockEnable = liveUnLockEnable;
    }

    /**
     * Returns the stored array itself, so writes into it change this object.
     */
    public WhiteListInfo[] getUserInfos() {
        return userInfos;
    }

    /**
     * Keeps the caller's array reference, replacing the three-slot default, and does not check its
     * length.
     */
    public void setUserInfos(WhiteListInfo userInfos[]) {
        this.userInfos = userInfos;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

}
