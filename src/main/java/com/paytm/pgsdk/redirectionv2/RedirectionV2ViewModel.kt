/*
 * Sends the current order's parameters as a form post and turns the server's answer into LiveData
 * signals for whatever observes this view model. fetchTxnToken reads the order from the shared
 * PaytmPGService instance, so that order must be set before the call. A result code of 0000
 * publishes the parsed answer on prTxnV2Data. Other result codes, an unparseable answer or a
 * non-200 status queue a cancel on the merchant's transaction callback and set onTxnCancel. A
 * network failure sets only onPtcv2Fail.
 */
package com.paytm.pgsdk.redirectionv2

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.paytm.pgsdk.PaytmPGService
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class RedirectionV2ViewModel(application: Application) :

        AndroidViewModel(application) {

    /**
     * Set only when the server answers with result code 0000, and holds the whole parsed answer,
     * not just the token.
     */
    internal val prTxnV2Data = MutableLiveData<ProcessTxnV2Response>()

    internal val txnToken = MutableLiveData<String>()

    /**
     * Set to true from the OkHttp thread on each path that also reports a cancel to the merchant
     * callback.
     */
    internal val onTxnCancel = MutableLiveData<Boolean>()

    /**
     * Set to true only from onFailure, when the request fails with an IOException; no merchant
     * callback is made on that path.
     */
    internal val onPtcv2Fail = MutableLiveData<Boolean>()

    /**
     * Handler on the main looper, so the merchant's onTransactionCancel runs on the main thread
     * rather than on the OkHttp callback thread.
     */
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * Posts the order parameters as a form to url. The result arrives later on an OkHttp
     * background thread, so every LiveData update uses postValue, and the merchant's callback is
     * posted to the main thread.
     */
    internal fun fetchTxnToken(url: String) {

        // The order comes from the process-wide service, so its request parameters must be filled
        // in before this method runs.
        val mOrder = PaytmPGService.getService().mOrder
        // Every key must map to a String. A missing key makes the !! below throw before any
        // request is sent. add form-encodes the raw values.
        val callBackUrl = mOrder.requestParamMap["CALLBACK_URL"]
        val orderId = mOrder.requestParamMap["ORDER_ID"]
        val mid = mOrder.requestParamMap["MID"]
        val txnAmount = mOrder.requestParamMap["TXN_AMOUNT"]
        val industryType = mOrder.requestParamMap["INDUSTRY_TYPE_ID"]
        val website = mOrder.requestParamMap["WEBSITE"]
        val checkSumHash = mOrder.requestParamMap["CHECKSUMHASH"]
        val channelId = mOrder.requestParamMap["CHANNEL_ID"]
        val custId = mOrder.requestParamMap["CUST_ID"]

        val formBody: RequestBody = FormBody.Builder()
                .add("CHECKSUMHASH", checkSumHash!!)
                .add("ORDER_ID", orderId!!)
                .add("CUST_ID", custId!!)
                .add("MID", mid!!)
                .add("INDUSTRY_TYPE_ID", industryType!!)
                .add("CHANNEL_ID", channelId!!)
                .add("TXN_AMOUNT", txnAmount!!)
                .add("WEBSITE", website!!)
                .add("CALLBACK_URL", callBackUrl!!)
                .build()

        val request: Request = Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .post(formBody)
                .build()
        // A new OkHttpClient is built on each call, each with its own dispatcher and connection
        // pool.
        val client = OkHttpClient()
        val call = client.newCall(request)

        // enqueue returns at once; exactly one of the two callbacks below runs later, on an OkHttp
        // thread.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onPtcv2Fail.postValue(true)
            }

            override fun onResponse(call: Call, response: Response) {

                // Any status other than 200, or an answer without a resultInfo, reports a cancel with
                // a fixed message instead of the server's.
                if (response.code == 200) {

                    if (response.body != null) {
                        // string() reads the whole body and closes it, so the body can be read
                        // only once.
                        val ptcResponseString: String? = response.body?.string()
                        // Malformed JSON yields null instead of throwing. An empty body also
                        // parses to null. Both reach the SYSTEM ERROR branch below.
                        val ptcResonse: ProcessTxnV2Response? = try {
                            Gson().fromJson(ptcResponseString, ProcessTxnV2Response::class.java)
                        } catch (e: JsonSyntaxException) {
                            null
                        }
                        // Gson ignores Kotlin's non-null declarations, so body or resultInfo can
                        // still be null here; the safe calls cover that case.
                        val resultInfo: ResultInfo? = ptcResonse?.body?.resultInfo
                        if (resultInfo != null) {
                            // Only 0000 counts as success. Codes 2005, 2007, 1007, 00000900 and
                            // any other code all take the same path, passing the server's
                            // resultMsg to onTransactionCancel.
                            if (resultInfo.resultCode.equals("0000")) {
                                prTxnV2Data.postValue(ptcResonse)
                            } else if (resultInfo.resultCode.equals("2005")) {
                                mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel(resultInfo.resultMsg, null) }
                                onTxnCancel.postValue(true)
                            } else if (resultInfo.resultCode.equals("2007")) {
                                mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel(resultInfo.resultMsg, null) }
                                onTxnCancel.postValue(true)
                            } else if (resultInfo.resultCode.equals("1007")) {
                                mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel(resultInfo.resultMsg, null) }
                                onTxnCancel.postValue(true)
                            } else if (resultInfo.resultCode.equals("00000900")) {
                                mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel(resultInfo.resultMsg, null) }
                                onTxnCancel.postValue(true)
                            } else {
                                mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel(resultInfo.resultMsg, null) }
                                onTxnCancel.postValue(true)
                            }
                        } else {
                            mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel("SYSTEM ERROR OCCURED", null) }
                            onTxnCancel.postValue(true)
                        }
                    }
                } else {
                    // Closes the unread body to release the connection, since this branch never
                    // calls string().
                    response.close()
                    mainThread.post { PaytmPGService.getService().mPaymentTransactionCallback.onTransactionCancel("SYSTEM ERROR OCCURED", null) }
                    onTxnCancel.postValue(true)
                }
            }
        })
    }

    private fun getCreateTranscationUrl(mid: String, orderId: String): String {
        return "https://securegw.paytm.in/theia/api/v1/initiateTransaction?mid=$mid&orderId=$orderId"
    }
}
