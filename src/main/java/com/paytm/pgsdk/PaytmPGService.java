/*
 * A process-wide singleton holding the one payment in progress. initialize must run first and
 * stores the order and the two gateway URLs; startPaymentTransaction stores the merchant's
 * callback and launches RedirectionV2Activity. stopService clears the order, the callback and the
 * running flag but keeps the URLs. The fields are public: PaytmPGActivity sets and clears the
 * running flag directly, and the flag is volatile so that writes are seen across threads.
 */
package com.paytm.pgsdk;

import android.content.Context;
import android.content.Intent;

public class PaytmPGService {
    private static PaytmPGService mService;

    public PaytmOrder mOrder;
    public String mProcessTxnV2Url;
    /** The payment page that PaytmPGActivity posts its parameters to. */
    public String mPGURL;
    public PaytmPaymentTransactionCallback mPaymentTransactionCallback;
    public volatile boolean mbServiceRunning;

    public static synchronized PaytmPGService getService() {
        if (mService == null) {
            mService = new PaytmPGService();
        }
        return mService;
    }

    public PaytmOrder getmOrder() {
        return mOrder;
    }

    public PaytmPaymentTransactionCallback getmPaymentTransactionCallback() {
        return mPaymentTransactionCallback;
    }

    public void initialize(PaytmOrder inOrder, String inProcessTxnV2Url, String inPGURL) {
        mOrder = inOrder;
        mProcessTxnV2Url = inProcessTxnV2Url;
        mPGURL = inPGURL;
    }

    /** Keeps the merchant's callback and starts the payment with RedirectionV2Activity. */
    public void startPaymentTransaction(Context inCtx, PaytmPaymentTransactionCallback inCallback) {
        mPaymentTransactionCallback = inCallback;
        inCtx.startActivity(new Intent(inCtx, RedirectionV2Activity.class));
    }

    public void stopService() {
        mbServiceRunning = false;
        mOrder = null;
        mPaymentTransactionCallback = null;
    }
}
