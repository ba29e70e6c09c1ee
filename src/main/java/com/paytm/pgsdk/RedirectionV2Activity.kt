/*
 * Runs one payment transaction for the merchant, using shared state on the PaytmPGService
 * singleton: the legacy order, the merchant callback, the v2 URL and the running flag. onCreate
 * gets the view model, registers its observers, then asks it to fetch a txn token. A token
 * response becomes a PaytmOrder that is started through TransactionManager, either with app invoke
 * allowed or forced to redirection. If the v2 call fails, the legacy parameters go to
 * PaytmPGActivity instead. Every outcome is reported to the merchant callback, whether it arrives
 * through onActivityResult, the wrapping callback or a back press, and most outcomes also finish
 * this activity.
 */
package com.paytm.pgsdk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.paytm.pgsdk.redirectionv2.ProcessTxnV2Response
import com.paytm.pgsdk.redirectionv2.RedirectionV2ViewModel
import com.paytm.pgsdk.redirectionv2.VMFactory

class RedirectionV2Activity : AppCompatActivity() {

    private var orderId: String? = null
    private var mid: String? = null
    /**
     * Set only in onCreate, so it is null before then, and each use goes through a safe call.
     */
    private var mViewModel: RedirectionV2ViewModel? = null
    private var mRetryCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_redirection_v2)

        // Passing this activity as the owner scopes the view model to it, so the same instance is
        // returned while the activity stays alive.
        mViewModel = ViewModelProviders.of(this, VMFactory(application))
            .get(RedirectionV2ViewModel::class.java)

        initUi()
        registerObserver()
        initFetchTxnToken()
    }

    private fun initFetchTxnToken() {
        // When offline, the merchant is told through networkNotAvailable, no token is fetched, and
        // this activity is not finished.
        if (PaytmUtility.isNetworkAvailable(this)) {
            // The endpoint is read from the service at call time; the result arrives later through
            // the prTxnV2Data or onPtcv2Fail observers.
            mViewModel?.fetchTxnToken(PaytmPGService.getService().mProcessTxnV2Url)
        } else {
            PaytmPGService.getService().getmPaymentTransactionCallback().networkNotAvailable()
        }
    }

    private fun fireLegacyRedirectionFlow() {
        // These three values are read once from the singleton, so both checks and the launch below
        // use the same snapshot.
        val mOrder = PaytmPGService.getService().mOrder
        val inPaymentTransactionCallback = PaytmPGService.getService().getmPaymentTransactionCallback()
        val mbServiceRunning = PaytmPGService.getService().mbServiceRunning
        // An order whose parameter map is absent or empty is cancelled before anything is
        // launched.
        if (mOrder != null && (mOrder.requestParamMap == null || mOrder.requestParamMap.size <= 0)) {
            inPaymentTransactionCallback.onTransactionCancel("Invalid Params passed", null)
            finish()
            return
        } else if (!mbServiceRunning) {
            val inEx = Bundle()
            if (mOrder != null) {
                // Each order parameter is copied as a string extra; for example, {ORDER_ID=A1,
                // MID=M1} yields a Bundle with exactly those two keys.
                for (entry in mOrder.requestParamMap.entries) {
                    val paramName = entry.key
                    val paramValue = entry.value
                    PaytmUtility.debugLog(paramName + " = " + paramValue)
                    inEx.putString(paramName, paramValue)
                }
            }

            // ORDER_ID and MID are also sent as their own "orderId" and "mid" extras, alongside
            // the full "Parameters" bundle.
            val orderId = mOrder.requestParamMap["ORDER_ID"]
            val mid = mOrder.requestParamMap["MID"]
            val PG1 = Intent(this@RedirectionV2Activity, PaytmPGActivity::class.java)
            PG1.putExtra("mid", mid)
            PG1.putExtra("orderId", orderId)
            PG1.putExtra("Parameters", inEx)
            PG1.putExtra("HIDE_HEADER", true)
            PG1.putExtra("IS_ENABLE_ASSIST", true)
            PG1.putExtra("SEND_ALL_CHECKSUM_RESPONSE_PARAMETERS_TO_PG_SERVER", true)
            val instance = SaveReferences.getInstance()
            // The merchant callback is stored here rather than put in the intent.
            instance.setPaytmPaymentTransactionCallback(inPaymentTransactionCallback)
            // Launched with startActivity, not for a result, so this launch never reaches
            // onActivityResult.
            startActivity(PG1)
            // Finishing right after the launch keeps this activity from staying under
            // PaytmPGActivity.
            finish()

        } else {
            inPaymentTransactionCallback.onTransactionCancel("Duplicate txn loaded ", null)
            finish()
        }
    }

    private fun registerObserver() {

        // When isAutoAppInvokeAllowed is false, isRedirection becomes true and app invoke is
        // turned off; when it is true, TransactionManager keeps its own settings.
        mViewModel?.prTxnV2Data?.observe(this, Observer<ProcessTxnV2Response> {

            /**
             * send txn token to paytm
             */
            if (it.body.isAutoAppInvokeAllowed) {
                goForCombineTransaction(it.body.txnToken, false)
            } else {
                goForCombineTransaction(it.body.txnToken, true)
            }
        })

        // A true value closes the activity without calling the merchant callback from here; a
        // false value is ignored.
        mViewModel?.onTxnCancel?.observe(this, Observer<Boolean> {
            if(it){
                finish()
            }
        })

        // If the v2 process-transaction call fails, the flow falls back to the legacy
        // PaytmPGActivity.
        mViewModel?.onPtcv2Fail?.observe(this, Observer<Boolean> {
            if(it){
                fireLegacyRedirectionFlow()
            }
        })
    }

    private fun initUi() {

    }

    private fun goForCombineTransaction(txnToken: String, isRedirection: Boolean) {
        // A key missing from the map gives null, and that null is passed into PaytmOrder
        // unchanged.
        val oldeOrder = PaytmPGService.getService().getmOrder()

        // The new order reuses the legacy order's parameters. Only the txn token comes from the v2
        // response.
        val orderId = oldeOrder.requestParamMap["ORDER_ID"]
        val mId = oldeOrder.requestParamMap["MID"]
        val amount = oldeOrder.requestParamMap["TXN_AMOUNT"]
        val callBackUrl = oldeOrder.requestParamMap["CALLBACK_URL"]
        val paytmOrder = PaytmOrder(orderId, mId, txnToken, amount, callBackUrl)
        // Each event is forwarded to the merchant's callback. A response or a cancel ends the
        // transaction and closes this activity.
        val paytmPaymentTransactionCallback = object : PaytmPaymentTransactionCallback {
            // This event, networkNotAvailable, onErrorProceed, clientAuthenticationFailed and
            // onErrorLoadingWebPage are only forwarded, so the activity stays open after them.
            override fun someUIErrorOccurred(inErrorMessage: String?) {
                PaytmPGService.getService().getmPaymentTransactionCallback().someUIErrorOccurred(inErrorMessage)
            }

            override fun onTransactionResponse(inResponse: Bundle?) {
                Log.d("LOG", "Payment Transaction is successful $inResponse")
                val paytmPaymentTransactionCallback =
                        PaytmPGService.getService().getmPaymentTransactionCallback()
                paytmPaymentTransactionCallback.onTransactionResponse(inResponse)
                finish()
            }

            override fun networkNotAvailable() {
                PaytmPGService.getService().getmPaymentTransactionCallback().networkNotAvailable()
            }

            override fun onErrorProceed(error: String?) {
                PaytmPGService.getService().getmPaymentTransactionCallback().onErrorProceed(error)
            }

            override fun clientAuthenticationFailed(inErrorMessage: String?) {
                PaytmPGService.getService().getmPaymentTransactionCallback().clientAuthenticationFailed(inErrorMessage)
            }

            override fun onErrorLoadingWebPage(iniErrorCode: Int, inErrorMessage: String, inFailingUrl: String?) {
                PaytmPGService.getService().getmPaymentTransactionCallback().onErrorLoadingWebPage(iniErrorCode, inErrorMessage, inFailingUrl)
            }

            // Here, as with the response and cancel events, the activity finishes, but unlike the
            // onActivityResult branches stopService is not called.
            override fun onBackPressedCancelTransaction() {
                PaytmPGService.getService().getmPaymentTransactionCallback().onBackPressedCancelTransaction()
                finish()
            }

            override fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?) {
                Log.d("LOG", "Payment Transaction is mCancelled  $inResponse")
                PaytmPGService.getService().getmPaymentTransactionCallback().onTransactionCancel(inErrorMessage, inResponse)
                finish()
            }

        }

        val transactionManager = TransactionManager(paytmOrder, paytmPaymentTransactionCallback)
        // With false, neither setter is called, so app invoke and redirection stay as
        // TransactionManager sets them.
        if (isRedirection) {
            transactionManager.setAppInvokeEnabled(false)
            transactionManager.setRedirectionEnabled(true)
        }
        // Request code 0 is not checked in onActivityResult, so any result delivered here is
        // treated as this transaction's outcome.
        transactionManager.startTransaction(this, 0)
    }

    /**
     * This method has three outcomes: a cancel carrying a message, a success with data, and
     * everything else. Every path except a cancel with an empty message stops the service and
     * finishes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        val paytmPaymentTransactionCallback = PaytmPGService.getService().getmPaymentTransactionCallback()
        // A resultCode of 0 is Activity.RESULT_CANCELED. A cancel with data carries its reason in
        // "nativeSdkForMerchantMessage". If that message is empty, nothing is reported and this
        // activity stays open.
        if (resultCode == Activity.RESULT_CANCELED && data != null) {
            val appInvokeCancelMsg: String?
            AnalyticsManager.getInstance().logEvent("Paytm_App_Response", "AppInvoke", "received=true")
            appInvokeCancelMsg = data.getStringExtra("nativeSdkForMerchantMessage")
            if (!TextUtils.isEmpty(appInvokeCancelMsg)) {
                // Only this exact string maps to the back-press callback. Any other non-empty
                // message is passed on as the cancel reason.
                if (appInvokeCancelMsg == "onBackPressedCancelTransaction") {
                    paytmPaymentTransactionCallback.onBackPressedCancelTransaction()
                    // The service is stopped before finishing, so the next transaction does not
                    // see a running one.
                    PaytmPGService.getService().stopService()
                    finish()
                } else {
                    paytmPaymentTransactionCallback.onTransactionCancel(appInvokeCancelMsg, null)
                    PaytmPGService.getService().stopService()
                    finish()
                }

            }
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            AnalyticsManager.getInstance().logEvent("Paytm_App_Response", "AppInvoke", "received=true")
            Log.d("robin", "redirection V2 response =" + data.getStringExtra("response"))
            // The "response" string is turned into a Bundle by PaytmUtility.parseResponse before
            // it reaches the merchant.
            val inResponse = PaytmUtility.parseResponse(data.getStringExtra("response"))
            paytmPaymentTransactionCallback.onTransactionResponse(inResponse)
            PaytmPGService.getService().stopService()
            finish()
        } else {
            AnalyticsManager.getInstance().logEvent("Paytm_App_Response", "AppInvoke", "received=false")
            paytmPaymentTransactionCallback.onTransactionCancel("Some error Occured", null)
            PaytmPGService.getService().stopService()
            finish()
        }
    }

    override fun onBackPressed() {
        // The merchant is told of the cancel after the default back handling runs, whatever state
        // the transaction is in.
        super.onBackPressed()
        val paytmPaymentTransactionCallback = PaytmPGService.getService().getmPaymentTransactionCallback()
        paytmPaymentTransactionCallback.onBackPressedCancelTransaction()
        // Stopping the service clears the running state, just as the onActivityResult paths do.
        PaytmPGService.getService().stopService()
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        // The AnalyticsManager instance used by onActivityResult is released with this activity.
        AnalyticsManager.destroyInstance()
    }

}
