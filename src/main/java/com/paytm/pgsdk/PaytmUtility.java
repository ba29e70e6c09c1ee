/*
 * Static helpers: a connectivity check, logging under the PGSDK tag in debug builds only, and
 * conversion of a JSON object's top-level entries into a Bundle of strings.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class PaytmUtility {
    public static boolean isNetworkAvailable(Context inContext) {
        ConnectivityManager manager =
                (ConnectivityManager) inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo gives null, which counts as offline;
        // PaymentFlowTest's offline case relies on this.
        return info != null && info.isConnected();
    }

    public static void debugLog(String inMessage) {
        // BuildConfig.DEBUG is fixed at build time, so this check also decides whether
        // AnalyticsManager's events are logged at all.
        if (BuildConfig.DEBUG) {
            Log.d("PGSDK", inMessage);
        }
    }

    /** Each key of the JSON object, with its value as a string. */
    public static Bundle parseResponse(String inResponse) {
        Bundle bundle = new Bundle();
        try {
            JSONObject json = new JSONObject(inResponse);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString coerces any value, so the number 10.5 is stored as "10.5" and a nested
                // object as its JSON text.
                bundle.putString(key, json.getString(key));
            }
        } catch (JSONException e) {
            // A response that cannot be parsed gives an empty Bundle, not null.
            debugLog("Unparsable response: " + e.getMessage());
        }
        return bundle;
    }
}
