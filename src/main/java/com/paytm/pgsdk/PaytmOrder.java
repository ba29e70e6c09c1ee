/*
 * Holds a payment's request parameters as a name-to-value map: either the caller's own map, or one
 * built from five fields under fixed upper-case keys.
 */
package com.paytm.pgsdk;

import java.util.HashMap;
import java.util.Map;

public class PaytmOrder {
    public Map<String, String> requestParamMap;

    public PaytmOrder(Map<String, String> inRequestParamMap) {
        // The map is stored, not copied, so later changes by the caller show in the order.
        requestParamMap = inRequestParamMap;
    }

    public PaytmOrder(String orderId, String mid, String txnToken, String amount, String callbackUrl) {
        requestParamMap = new HashMap<>();
        requestParamMap.put("ORDER_ID", orderId);
        requestParamMap.put("MID", mid);
        requestParamMap.put("TXN_TOKEN", txnToken);
        requestParamMap.put("TXN_AMOUNT", amount);
        requestParamMap.put("CALLBACK_URL", callbackUrl);
    }
}
