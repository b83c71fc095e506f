/*
 * Switches Bluetooth SCO audio routing in response to system broadcasts. When a Bluetooth adapter
 * connection starts, it turns SCO routing off if it is on. When an SCO audio link reports
 * connected, it turns SCO routing on. Other states are ignored.
 */
package com.mitaza.doorbell.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

public class BluetoothReceiver extends BroadcastReceiver {

	/**
	 * Fetched lazily from the context on the first event that needs it, then kept for later events
	 * handled by this receiver instance.
	 */
	private AudioManager audioManager;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		int state;
		
		
		if (action != null
				&& action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			// Defaults to BluetoothAdapter.ERROR, which matches no case, so an intent without the
			// extra does nothing.
			state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
					BluetoothAdapter.ERROR);
			switch (state) {
			case BluetoothAdapter.STATE_CONNECTING:
				if (audioManager == null) {
					audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
				}
				if (audioManager.isBluetoothScoOn()) {
					audioManager.setBluetoothScoOn(false);
					audioManager.stopBluetoothSco();
				}
				break;
			case BluetoothAdapter.STATE_DISCONNECTED:
				break;
			}

		} else if (action != null
				&& action.equals(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)) {
			// Defaults to SCO_AUDIO_STATE_ERROR, so a missing extra falls through both cases.
			state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_ERROR);
			switch (state) {
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				break;

			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				if (audioManager == null) {
					audioManager = (AudioManager) context
							.getSystemService(Context.AUDIO_SERVICE);
				}
				audioManager.setBluetoothScoOn(true);
				break;
			}
		}

	}
}
