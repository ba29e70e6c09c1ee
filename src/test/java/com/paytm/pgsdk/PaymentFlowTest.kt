package com.paytm.pgsdk

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.google.gson.Gson
import com.paytm.pgsdk.transactionStatus.TransactionStatusResponse
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/** Records the payment page's POST, which Robolectric's WebView does not keep. */
@Implements(WebView::class)
class PostingWebView : ShadowWebView() {
    @Implementation fun postUrl(url: String, postData: ByteArray) { posted = "$url ${String(postData)}" }
    companion object { var posted: String? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class PaymentFlowTest {
    private val server = MockWebServer()
    /**
     * Shared by every pay call in a test, so a test that pays several times asserts the whole
     * sequence.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * Mutable so that a test can empty it; PaytmOrder keeps this same map, so clearing it empties
     * the order. The '+' in CHECKSUMHASH and the ':' and '/' in CALLBACK_URL exercise encoding.
     */
    private val params = mutableMapOf(
        "ORDER_ID" to "ORD1", "MID" to "MID1", "CUST_ID" to "CUST1", "INDUSTRY_TYPE_ID" to "Retail",
        "CHANNEL_ID" to "WAP", "TXN_AMOUNT" to "10.00", "WEBSITE" to "WEB",
        "CALLBACK_URL" to "http://127.0.0.1/callback", "CHECKSUMHASH" to "ha+sh")

    /** The merchant's callback, called on the main thread: each call is recorded as its name and arguments, a Bundle's sorted. */
    private val merchant = Proxy.newProxyInstance(javaClass.classLoader,
        arrayOf(PaytmPaymentTransactionCallback::class.java)) { _, method, args ->
        assertEquals(Looper.getMainLooper(), Looper.myLooper())
        // A method with no arguments gets args as null, and null arguments are dropped. A Bundle
        // holding STATUS=TXN_SUCCESS and ORDERID=ORD1 records as "onTransactionResponse
        // ORDERID=ORD1&STATUS=TXN_SUCCESS".
        events += (listOf(method.name) + args.orEmpty().filterNotNull().map { arg ->
            if (arg is Bundle) arg.keySet().sorted().joinToString("&") { "$it=${arg.getString(it)}" } else arg
        }).joinToString(" ")
        // Every callback method returns void, so null is the only result needed.
        null
    } as PaytmPaymentTransactionCallback

    @Before fun setUp() {
        // Port 0 picks a free port; server.url then gives the real address.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // Clears an order, a callback or a running flag left on the singleton by an earlier test,
        // e.g. by a page that was never closed.
        PaytmPGService.getService().stopService()
    }

    @After fun tearDown() = server.shutdown()

    /**
     * resultMsg is "msg " plus the code, so a cancel message shows which answer caused it. In
     * these tests, isAutoAppInvokeAllowed selects the wallet app or the payment page.
     */
    private fun token(code: String, appInvoke: Boolean) = MockResponse().setBody(
        """{"head":{"responseTimestamp":"1","version":"v1"},"body":{"resultInfo":{"resultCode":"$code",
        "resultMsg":"msg $code","resultStatus":"S"},"txnToken":"TOKEN","isAuthenticated":true,
        "isAutoAppInvokeAllowed":$appInvoke}}""")

    /** Starts a payment as a merchant's app does, and runs RedirectionV2Activity until [done]. */
    private fun pay(answer: MockResponse?, beforeStart: () -> Unit = {}, done: (Activity) -> Boolean): Activity {
        // With null nothing is enqueued, for tests where the server is shut down or is expected to
        // get no request.
        answer?.let { server.enqueue(it) }
        val caller = Robolectric.setupActivity(Activity::class.java)
        // Only /ptc reaches the mock server; the page URL is never fetched, because PostingWebView
        // records the POST instead.
        PaytmPGService.getService().initialize(PaytmOrder(params), server.url("/ptc").toString(), "http://127.0.0.1/pg")
        PaytmPGService.getService().startPaymentTransaction(caller, merchant)
        // Robolectric only records starts, so the Intent the service sent from the caller is built
        // here into a RedirectionV2Activity that is created but not yet started.
        val controller = Robolectric.buildActivity(RedirectionV2Activity::class.java,
            shadowOf(caller).nextStartedActivity).create()
        shadowOf(caller).nextStartedActivityForResult // Robolectric lists each start here too
        // Runs after onCreate and before onStart.
        beforeStart()
        val activity = controller.start().resume().visible().get()
        val end = System.currentTimeMillis() + 5000
        // After 5 seconds the activity is returned even if done never held, and the assertions
        // that follow report the failure.
        while (!done(activity) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return activity
    }

    /**
     * setup runs the whole lifecycle, so onCreate sets the running flag and makes the POST.
     */
    private fun openPage(intent: Intent) = Robolectric.buildActivity(PaytmPGActivity::class.java, intent).setup().get()

    /**
     * PaytmPGActivity's setContentView makes its WebView the only child of the content frame.
     */
    private fun webView(page: Activity) = page.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /**
     * Registers a package with a MAIN/LAUNCHER activity, so a launch intent exists for the wallet
     * package.
     */
    private fun installWallet() {
        val wallet = ComponentName(TransactionManager.WALLET_APP_PACKAGE, "Pay")
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply { packageName = wallet.packageName })
        pm.addActivityIfNotPresent(wallet)
        pm.addIntentFilterForActivity(wallet, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    @Test fun startPostsTheOrderAsAForm() {
        pay(token("0000", false)) { server.requestCount > 0 }
        val request = server.takeRequest()
        assertEquals("POST", request.method)
        assertEquals("CHECKSUMHASH=ha%2Bsh&ORDER_ID=ORD1&CUST_ID=CUST1&MID=MID1&INDUSTRY_TYPE_ID=Retail&CHANNEL_ID=WAP" +
            "&TXN_AMOUNT=10.00&WEBSITE=WEB&CALLBACK_URL=http%3A%2F%2F127.0.0.1%2Fcallback", request.body.readUtf8())
    }

    @Test fun acceptedTokenStartsTheWalletAppWhoseAnswerReachesTheMerchant() {
        installWallet()
        // An installed wallet plus isAutoAppInvokeAllowed true: the wallet is expected to start
        // for a result, carrying the issued token.
        val activity = pay(token("0000", true)) { shadowOf(it).peekNextStartedActivityForResult() != null }
        val wallet = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(TransactionManager.WALLET_APP_PACKAGE, wallet.component!!.packageName)
        assertEquals("TOKEN", wallet.getStringExtra("TXN_TOKEN"))
        // The wallet answers with JSON in the response extra; 10.5 must reach the merchant as the
        // string 10.5, and the activity must finish.
        shadowOf(activity).receiveResult(wallet, Activity.RESULT_OK,
            Intent().putExtra("response", """{"STATUS":"TXN_SUCCESS","TXNAMOUNT":10.5}"""))
        assertEquals(listOf("onTransactionResponse STATUS=TXN_SUCCESS&TXNAMOUNT=10.5"), events)
        assertTrue(activity.isFinishing)
    }

    /**
     * Four cancelled answers, paid one after another: a back-press message, a decline message, an
     * Intent without extras, and no Intent at all. Each answer must write a Paytm_App_Response log
     * line.
     */
    @Test fun walletAnswersMapToTheirCallbacksAndAreLogged() {
        installWallet()
        val cancel = Activity.RESULT_CANCELED
        val finished = mutableListOf<Boolean>()
        for (data in listOf(Intent().putExtra("nativeSdkForMerchantMessage", "onBackPressedCancelTransaction"),
                Intent().putExtra("nativeSdkForMerchantMessage", "Declined"), Intent(), null)) {
            val activity = pay(token("0000", true)) { shadowOf(it).peekNextStartedActivityForResult() != null }
            // Drops earlier logs, so each check sees only this answer's line.
            ShadowLog.clear()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, cancel, data)
            assertTrue(ShadowLog.getLogs().any { "Paytm_App_Response" in it.msg })
            finished += activity.isFinishing
        }
        // Only the third answer leaves the activity open, and four answers give three events, so
        // one answer makes no callback.
        assertEquals(listOf(true, true, false, true), finished)
        assertEquals(listOf("onBackPressedCancelTransaction", "onTransactionCancel Declined",
            "onTransactionCancel Some error Occured"), events)
    }

    @Test fun pageWithoutAppInvokePostsTheTokenAndReportsTheCallbackUrl() {
        // With app invoke off, a plain start is expected, that of the payment page.
        val activity = pay(token("0000", false)) { shadowOf(it).peekNextStartedActivity() != null }
        val page = openPage(shadowOf(activity).nextStartedActivity)
        assertTrue(PostingWebView.posted!!.matches(Regex("http://127.0.0.1/pg .*TXN_TOKEN=TOKEN.*")))
        val client = shadowOf(webView(page)).webViewClient
        // A URL that does not start with CALLBACK_URL must pass without a callback.
        client.onPageStarted(webView(page), "http://127.0.0.1/other", null)
        assertTrue(events.isEmpty())
        // The error is reported without ending the page. Only the callback URL finishes both
        // activities and stops the service.
        client.onReceivedError(webView(page), -2, "Lookup", "http://127.0.0.1/pg")
        client.onPageStarted(webView(page), "http://127.0.0.1/callback?ORDERID=ORD1&STATUS=TXN_SUCCESS", null)
        assertEquals(listOf("onErrorLoadingWebPage -2 Lookup http://127.0.0.1/pg",
            "onTransactionResponse ORDERID=ORD1&STATUS=TXN_SUCCESS"), events)
        assertTrue(page.isFinishing && activity.isFinishing)
        assertFalse(PaytmPGService.getService().mbServiceRunning)
    }

    /**
     * A refusal (code 2005) cancels with the gateway's resultMsg. An HTTP 500, JSON without a body
     * and a non-JSON page all cancel with one generic message; done waits for the activity to
     * finish.
     */
    @Test fun refusedTokenAndServerErrorCancel() {
        for (answer in listOf(token("2005", true), MockResponse().setResponseCode(500),
                MockResponse().setBody("{}"), MockResponse().setBody("<html>"))) {
            assertTrue(pay(answer) { it.isFinishing }.isFinishing)
        }
        // List(3) gives the generic message once for each of the last three answers.
        assertEquals(listOf("onTransactionCancel msg 2005") + List(3) { "onTransactionCancel SYSTEM ERROR OCCURED" }, events)
    }

    @Test fun noAnswerOpensTheOlderPaymentPageWithTheOrdersParameters() {
        // With the server down, the token request fails, and PaytmPGActivity is expected to open
        // with exactly the order's keys in Parameters.
        server.shutdown()
        val activity = pay(null) { shadowOf(it).peekNextStartedActivity() != null }
        // peek leaves the Intent queued, so openPage can still take it.
        val parameters = shadowOf(activity).peekNextStartedActivity().getBundleExtra("Parameters")!!
        assertEquals(params.keys, parameters.keySet())
        val page = openPage(shadowOf(activity).nextStartedActivity)
        shadowOf(webView(page)).webViewClient.onReceivedError(webView(page), -2, "Lookup", "http://127.0.0.1/pg")
        page.onBackPressed()
        assertEquals(listOf("onErrorLoadingWebPage -2 Lookup http://127.0.0.1/pg", "onBackPressedCancelTransaction"), events)

        // This page is left open, so mbServiceRunning stays true, and the next payment is expected
        // to be cancelled as a duplicate.
        openPage(Intent().putExtra("Parameters", parameters))
        pay(null) { events.size > 2 }
        // params.clear() runs after onCreate, and PaytmOrder shares that map, so the order is
        // empty when the activity starts and an invalid-params cancel is expected.
        pay(null, { params.clear() }) { events.size > 3 }
        assertEquals(listOf("onTransactionCancel Duplicate txn loaded ", "onTransactionCancel Invalid Params passed"), events.drop(2))
    }

    @Test fun offlineStartSendsNothingAndBackStopsTheService() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // No active network makes PaytmUtility.isNetworkAvailable false.
        shadowOf(cm).setActiveNetworkInfo(null)
        // done is true at once, so the looper is never idled. networkNotAvailable must therefore
        // arrive during start-up, before the back press cancels and stops the service.
        pay(null) { true }.onBackPressed()
        assertEquals(listOf("networkNotAvailable", "onBackPressedCancelTransaction"), events)
        assertEquals(0, server.requestCount)
        assertNull(PaytmPGService.getService().mOrder)
    }

    /**
     * Gson fills txnid from the upper-case TXNID key, not from txnid; absent fields stay null.
     */
    @Test fun transactionStatusParsesUpperCaseKeys() {
        val status = Gson().fromJson("""{"body":{"txnInfo":{"TXNID":"T1","txnid":"other"}}}""",
            TransactionStatusResponse::class.java)
        assertEquals("T1", status.body!!.txnInfo!!.txnid)
        assertNull(status.body!!.txnInfo!!.status)
        assertNull(status.head)
    }
}
