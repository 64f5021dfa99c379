/*
 * Forwards Unity-side conversion and remarketing events to the Google AdWords conversion-tracking
 * SDK. Both methods post the report to the current Unity activity's UI thread and pass that
 * activity's application context to the reporter.
 */
package com.brarotra.googleplatform;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class GoogleAdWordsTracker {
	private GoogleAdWordsTracker(){
	}

    /**
     * Only a repeat value of 1 marks the conversion as repeatable; every other value reports it as
     * non-repeatable.
     */
    public static void sendEventConversion(final String convId,
                                           final String eventLabel, final String eventVal, final int repeat){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdWordsConversionReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(),
                        convId, eventLabel, eventVal, repeat == 1);
            }
        });
    }

    public static void sendRemarketConversion(final String convId, final String extData){
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or one-character extData sends the report without custom parameters;
                // otherwise it is read as semicolon-separated key=value pairs, so
                // "level=3;mode=hard" becomes {level: "3", mode: "hard"}.
                if (extData != null && extData.length() > 1) {
                    String[] pairs = extData.split(";");
                    if (pairs == null) {
                        return;
                    }

                    Map<String, Object> vars = new HashMap<String, Object>();
                    for (String s : pairs) {
                        // Entries without '=' are dropped, "a=b=c" keeps only a→b, and a repeated
                        // key keeps its last value.
                        String[] keyValue = s.split("=");
                        if (keyValue.length > 1) {
                            vars.put(keyValue[0], keyValue[1]);
                        }
                    }

                    AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId, vars);
                }
                else {
                    AdWordsRemarketingReporter.reportWithConversionId(UnityPlayer.currentActivity.getApplicationContext(), convId);
                }
            }
        });
    }
}
