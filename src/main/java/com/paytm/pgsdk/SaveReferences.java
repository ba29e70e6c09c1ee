/*
 * A lazily created singleton that carries the merchant's callback from TransactionManager to
 * PaytmPGActivity. Nothing here clears it, so it stays until it is replaced.
 */
package com.paytm.pgsdk;

/** Keeps the callback that PaytmPGActivity reports to. */
public class SaveReferences {
    private static SaveReferences mInstance;
    private PaytmPaymentTransactionCallback mPaytmPaymentTransactionCallback;

    public static synchronized SaveReferences getInstance() {
        if (mInstance == null) {
            mInstance = new SaveReferences();
        }
        return mInstance;
    }

    public PaytmPaymentTransactionCallback getPaytmPaymentTransactionCallback() {
        return mPaytmPaymentTransactionCallback;
    }

    public void setPaytmPaymentTransactionCallback(PaytmPaymentTransactionCallback inCallback) {
        mPaytmPaymentTransactionCallback = inCallback;
    }
}
