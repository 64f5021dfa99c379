/*
 * Turns the install referrer extra into a channel string for GoogleBridge.setReferSource. The
 * referrer is URL-decoded and split into key=value pairs. The channel comes from utm_source, or
 * else from pid (joined to the campaign c by "|"), or else from the fixed default. A camel_u_id
 * value is then appended after ";".
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.GoogleBridge;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver {
	private static final String referrerSourceKey = "utm_source";
	private static final String referrerPidKey = "pid";
	private static final String referrerCampaignKey = "c";
	private static final String CamelUId = "camel_u_id";
	private static final String default_channel = "cgnature";

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");
			if (referrer == null || referrer.length() == 0) {
				GoogleBridge.setReferSource(default_channel);
				return;
			}

			// Decoding runs before the split, so an encoded '&' or '=' inside a value also acts as
			// a separator.
			String referrer2 = URLDecoder.decode(referrer, "UTF-8");
			Map<String, String> map = new HashMap<String, String>();
			String[] params = referrer2.split("&");
			for (String s : params) {
				String[] keyValue = s.split("=");
				if (keyValue.length >= 2) {
					map.put(keyValue[0], keyValue[1]);
				}
			}

			referrer2 = map.get(referrerSourceKey);
			// utm_source takes precedence; for example "pid=net1&c=spring" with no utm_source
			// gives "net1|spring".
			if (referrer2 == null) {
				referrer2 = map.get(referrerPidKey);
				if (referrer2 != null) {
					String campaign = map.get(referrerCampaignKey);
					if (campaign != null) {
						referrer2 = referrer2 + "|" + campaign;
					}
				}
			}

			if (referrer2 == null) {
				referrer2 = default_channel;
			}

			String userid = map.get(CamelUId);
			// The id must be at least two characters long; for example
			// "utm_source=ads&camel_u_id=42" gives "ads;42".
			if (userid != null && userid.length() > 1) {
				referrer2 = referrer2 + ";" + userid;
			}

			GoogleBridge.setReferSource(referrer2);
		}
		catch (Exception e) {
			e.printStackTrace();
			// A referrer that can't be decoded counts as none.
			GoogleBridge.setReferSource(default_channel);
		}
	}
}
