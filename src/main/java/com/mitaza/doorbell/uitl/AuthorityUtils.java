/*
 * Helpers that check user rights on a DeviceInfo and open activities for it.
 * toActivityWithAuthorityCondition1 first requires that the first white-list entry's name equal
 * the device's view account; otherwise it shows a toast. When that check passes, it opens clazz1
 * if the view password is "admin" (any case) and clazz2 otherwise. The target activity receives
 * the device's uuid and uid through Utils.createBundle.
 */
package com.mitaza.doorbell.uitl;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.mitaza.doorbell.R;
import com.mitaza.doorbell.bean.DeviceInfo;
import com.mitaza.doorbell.bean.WhiteListInfo;

public class AuthorityUtils {

	public static boolean isAdmin(DeviceInfo obj) {
		String pwd = obj.getView_Password();
		// Written as a literal call, so a null password gives false instead of throwing.
		return "admin".equalsIgnoreCase(pwd);
	}

	public static boolean isAuthority(DeviceInfo obj) {
		// Only the first white-list entry is consulted. A null entry means no authority, and the
		// name match is case-sensitive.
		WhiteListInfo userInfo = obj.userInfos[0];
		if (userInfo == null) {
			return false;
		}
		if (obj.View_Account.equals(userInfo.name)) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isOnline(DeviceInfo obj) {
		return obj.isOnline();
	}

	public static boolean isPwdWrong(DeviceInfo obj) {
		// Compares the stored status with a string resource id, so the status must hold that id,
		// not the text.
		if (obj.getStatus() == R.string.connstus_wrong_password) {
			return true;
		} else {
			return false;
		}
	}

	public static void toActivity(Activity mCxt, DeviceInfo obj, Class<?> clazz) {
		Intent itent = new Intent(mCxt, clazz);
		itent.putExtras(Utils.createBundle(obj.getUUID(), obj.getUID()));
		mCxt.startActivity(itent);
	}

	public static void toActivityWithPwdSafeCondition(Activity mCxt,
			DeviceInfo obj, Class<?> clazz1, Class<?> clazz2) {
		if (isAdmin(obj)) {
			// A null target class for the chosen branch means nothing happens at all.
			if (clazz1 == null) {
				return;
			}
			toActivity(mCxt, obj, clazz1);
		} else {
			if (clazz2 == null) {
				return;
			}
			toActivity(mCxt, obj, clazz2);
		}
	}

	public static void toActivityWithAuthorityCondition1(Activity mCxt,
			DeviceInfo obj, Class<?> clazz1, Class<?> clazz2) {
		if (isAuthority(obj)) {
			toActivityWithPwdSafeCondition(mCxt, obj, clazz1, clazz2);
		} else {
			Toast.makeText(
					mCxt,
					mCxt.getResources().getString(
							R.string.tips_need_administrator_rights),
					Toast.LENGTH_LONG).show();
		}
	}

}
