/*
 * Chooses how an order is paid and copies the order's parameters into a Bundle. If app invoke is
 * on and the wallet package has a launch intent, that app is started for a result with the
 * parameters as extras. Otherwise, if redirection is on, the callback is stored in SaveReferences
 * and PaytmPGActivity opens with the parameters. Both paths default to on; with no app and
 * redirection off, nothing happens and no callback is made.
 */
package com.paytm.pgsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import java.util.Map;

public class TransactionManager {
    public final static String WALLET_APP_PACKAGE = "com.paytm.wallet";

    private final PaytmOrder mOrder;
    private final PaytmPaymentTransactionCallback mCallback;
    private boolean mAppInvokeEnabled = true;
    private boolean mRedirectionEnabled = true;

    public TransactionManager(PaytmOrder inOrder, PaytmPaymentTransactionCallback inCallback) {
        mOrder = inOrder;
        mCallback = inCallback;
    }

    public void setAppInvokeEnabled(boolean inEnabled) {
        mAppInvokeEnabled = inEnabled;
    }

    public void setRedirectionEnabled(boolean inEnabled) {
        mRedirectionEnabled = inEnabled;
    }

    /**
     * Opens the wallet app for a result where it is allowed and installed; else, where redirection
     * is allowed, the payment page.
     */
    public void startTransaction(Activity inActivity, int inRequestCode) {
        Bundle parameters = new Bundle();
        for (Map.Entry<String, String> entry : mOrder.requestParamMap.entrySet()) {
            parameters.putString(entry.getKey(), entry.getValue());
        }
        // getLaunchIntentForPackage gives null when the package is not installed or has no
        // launcher activity.
        Intent appIntent = mAppInvokeEnabled
                ? inActivity.getPackageManager().getLaunchIntentForPackage(WALLET_APP_PACKAGE) : null;
        if (appIntent != null) {
            inActivity.startActivityForResult(appIntent.putExtras(parameters), inRequestCode);
        } else if (mRedirectionEnabled) {
            // The callback is stored before the start, so PaytmPGActivity can find it in its
            // onCreate; the wallet path never stores it.
            SaveReferences.getInstance().setPaytmPaymentTransactionCallback(mCallback);
            inActivity.startActivity(new Intent(inActivity, PaytmPGActivity.class).putExtra("Parameters", parameters));
        }
    }
}
