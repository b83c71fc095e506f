/*
 * Reads the "dev_uuid" string extra from each broadcast without using the value.
 */
package com.mitaza.doorbell.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PhoneReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.getExtras().getString("dev_uuid");
	}

}
