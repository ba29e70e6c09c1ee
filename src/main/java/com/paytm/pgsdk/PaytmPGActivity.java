/*
 * Shows the payment page and turns its outcome into calls on the callback that SaveReferences
 * holds. onCreate marks the PaytmPGService singleton as running and URL-encodes the whole bundle
 * as a form body. While the page loads, the first URL that starts with CALLBACK_URL ends the
 * payment: its query parameters become the response Bundle, the service is stopped and the
 * activity finishes. A back press cancels and ends the payment the same way, while load errors are
 * only reported.
 */
package com.paytm.pgsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The payment page: posts the "Parameters" extra to PaytmPGService's mPGURL in a WebView. */
public class PaytmPGActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This stays true until stopService runs, on reaching the callback URL or on a back press.
        // PaymentFlowTest expects a payment started meanwhile to be cancelled as a duplicate.
        PaytmPGService.getService().mbServiceRunning = true;
        Bundle parameters = getIntent().getBundleExtra("Parameters");
        // If there is no CALLBACK_URL, onPageStarted never matches, so only a back press ends this
        // page.
        final String callbackUrl = parameters.getString("CALLBACK_URL");
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (callbackUrl != null && url.startsWith(callbackUrl)) {
                    // The callback page itself is never loaded; the result is read from the URL
                    // alone.
                    view.stopLoading();
                    Uri uri = Uri.parse(url);
                    Bundle response = new Bundle();
                    // A name that repeats keeps only its first value, as getQueryParameter
                    // returns.
                    for (String name : uri.getQueryParameterNames()) {
                        response.putString(name, uri.getQueryParameter(name));
                    }
                    // The merchant is told before stopService clears the service's order, callback
                    // and running flag.
                    callback().onTransactionResponse(response);
                    PaytmPGService.getService().stopService();
                    finish();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error is only reported: the page stays open and the service stays running
                // until the callback URL or a back press.
                callback().onErrorLoadingWebPage(errorCode, description, failingUrl);
            }
        });
        setContentView(webView);
        Uri.Builder form = new Uri.Builder();
        for (String key : parameters.keySet()) {
            form.appendQueryParameter(key, parameters.getString(key));
        }
        // mPGURL must already be set by PaytmPGService.initialize. The body is the encoded query,
        // e.g. CHECKSUMHASH=ha%2Bsh&..., as bytes in the default charset.
        webView.postUrl(PaytmPGService.getService().mPGURL, form.build().getEncodedQuery().getBytes());
    }

    @Override
    public void onBackPressed() {
        callback().onBackPressedCancelTransaction();
        PaytmPGService.getService().stopService();
        finish();
    }

    /**
     * The callback is looked up on each call, so whichever one SaveReferences holds at that moment
     * is the one called.
     */
    private PaytmPaymentTransactionCallback callback() {
        return SaveReferences.getInstance().getPaytmPaymentTransactionCallback();
    }
}
