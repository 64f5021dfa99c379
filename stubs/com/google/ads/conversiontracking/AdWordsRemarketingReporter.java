// Stand-in for the AdWords remarketing service: it logs each report with its parameters.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

public class AdWordsRemarketingReporter {

    public static void reportWithConversionId(Context context, String conversionId) {
        reportWithConversionId(context, conversionId, Collections.<String, Object>emptyMap());
    }

    /**
     * Only logs, while the real reporter sends the remarketing ping to the service.
     */
    public static void reportWithConversionId(Context context, String conversionId, Map<String, Object> customParameters) {
        Log.i(AdWordsConversionReporter.TAG, "remarketing id:" + conversionId + " parameters:" + customParameters);
    }
}
