/*
 * A lazily created, process-wide singleton whose logEvent only passes category, action and label
 * to PaytmUtility.debugLog. After destroyInstance, the next getInstance builds a new one.
 */
package com.paytm.pgsdk;

public class AnalyticsManager {
    private static AnalyticsManager mInstance;

    public static synchronized AnalyticsManager getInstance() {
        if (mInstance == null) {
            mInstance = new AnalyticsManager();
        }
        return mInstance;
    }

    public static synchronized void destroyInstance() {
        mInstance = null;
    }

    public void logEvent(String inCategory, String inAction, String inLabel) {
        PaytmUtility.debugLog("Event " + inCategory + ", " + inAction + ", " + inLabel);
    }
}
