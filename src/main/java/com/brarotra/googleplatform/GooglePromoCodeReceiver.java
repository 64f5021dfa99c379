/*
 * Calls the bridge's resume hook on every broadcast it receives, and logs any exception instead of
 * letting it escape onReceive.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarotra.GoogleBridge;

public class GooglePromoCodeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			GoogleBridge.OnResume();
		} catch (Exception e) {
			Log.e("error", String.valueOf(e.getMessage()));
		}
	}
}
