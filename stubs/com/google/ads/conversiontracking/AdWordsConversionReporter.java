// Stand-in for the AdWords conversion tracking service: it logs each report.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsConversionReporter {

    public static final String TAG = "AdWords";

    /**
     * Only logs, while the real reporter sends the conversion to the service.
     */
    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        Log.i(TAG, "conversion id:" + conversionId + " label:" + label + " value:" + value
                + " repeatable:" + isRepeatable);
    }
}
