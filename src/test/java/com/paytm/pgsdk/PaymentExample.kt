/*
 * Prints instead of asserting. Each pass builds a merchant activity, initializes the service with
 * /ptc and /pg under the gateway address, and starts the payment. It then runs
 * RedirectionV2Activity and polls for up to 10 seconds until the library either starts another
 * activity or calls back. Both passes share one callback object and its outcome field, which is
 * reset at the start of each pass.
 */
package com.paytm.pgsdk

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A merchant's example, run in Robolectric against the gateway at -Dgateway (the stand-in in
 * stubs/): it pays a new order, then the same order again, and prints what the library did next.
 */
@RunWith(RobolectricTestRunner::class)
class PaymentExample {
    /**
     * Set by whichever callback method ran last; null means no callback yet.
     */
    private var outcome: String? = null

    private val callback = object : PaytmPaymentTransactionCallback {
        override fun someUIErrorOccurred(inErrorMessage: String?) { outcome = "someUIErrorOccurred: $inErrorMessage" }
        override fun onTransactionResponse(inResponse: Bundle?) { outcome = "onTransactionResponse: $inResponse" }
        override fun networkNotAvailable() { outcome = "networkNotAvailable" }
        override fun onErrorProceed(error: String?) { outcome = "onErrorProceed: $error" }
        override fun clientAuthenticationFailed(inErrorMessage: String?) { outcome = "clientAuthenticationFailed: $inErrorMessage" }
        override fun onErrorLoadingWebPage(iniErrorCode: Int, inErrorMessage: String?, inFailingUrl: String?) {
            outcome = "onErrorLoadingWebPage: $iniErrorCode $inErrorMessage"
        }
        override fun onBackPressedCancelTransaction() { outcome = "onBackPressedCancelTransaction" }
        override fun onTransactionCancel(inErrorMessage: String?, inResponse: Bundle?) { outcome = "onTransactionCancel: $inErrorMessage" }
    }

    @Test fun payAnOrderTwice() {
        // Without -Dgateway, the gateway is expected on port 8099 of this machine.
        val gateway = System.getProperty("gateway", "http://127.0.0.1:8099")
        // ORDER_ID is built from the current time in milliseconds, so each run starts with an
        // unused order, and both passes send that same order.
        val order = mapOf("ORDER_ID" to "ORDER" + System.currentTimeMillis(), "MID" to "MERCHANT1",
            "CUST_ID" to "CUST1", "INDUSTRY_TYPE_ID" to "Retail", "CHANNEL_ID" to "WEB", "TXN_AMOUNT" to "1.00",
            "WEBSITE" to "WEB", "CALLBACK_URL" to "http://127.0.0.1/callback", "CHECKSUMHASH" to "checksum")
        repeat(2) {
            outcome = null
            val merchant = Robolectric.setupActivity(Activity::class.java)
            PaytmPGService.getService().initialize(PaytmOrder(order), "$gateway/ptc", "$gateway/pg")
            PaytmPGService.getService().startPaymentTransaction(merchant, callback)
            // setup runs create, start and resume in one go, unlike PaymentFlowTest's pay, which
            // can act between them.
            Robolectric.buildActivity(RedirectionV2Activity::class.java, shadowOf(merchant).nextStartedActivity).setup()
            shadowOf(merchant).nextStartedActivityForResult // Robolectric lists each start here too
            val end = System.currentTimeMillis() + 10000
            // nextStartedActivity removes what it returns, so each start is read once; this first
            // read catches one made during setup.
            var started = shadowOf(merchant).nextStartedActivity
            while (started == null && outcome == null && System.currentTimeMillis() < end) {
                // Runs the work posted to the main looper, then sleeps 20 ms so that an answer
                // from the network can arrive.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
                started = shadowOf(merchant).nextStartedActivity
            }
            // A callback outcome is printed ahead of a started activity, which shows its class and
            // its Parameters bundle, or all its extras. The outer it is the pass index, so passes
            // print as 1 and 2.
            println("Order ${order["ORDER_ID"]}, payment ${it + 1}: " + (outcome ?: started?.let {
                "started ${it.component?.className} with ${it.getBundleExtra("Parameters") ?: it.extras}"
            } ?: "no answer from $gateway"))
        }
    }
}
