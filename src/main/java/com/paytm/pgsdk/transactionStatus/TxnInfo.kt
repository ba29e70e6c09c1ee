/*
 * Holds the transaction details nested in the body, mapped from upper-case JSON keys plus the
 * camel-case cardHash and cardIndexNo keys.
 */
package com.paytm.pgsdk.transactionStatus

import com.google.gson.annotations.SerializedName

class TxnInfo {

    @SerializedName("BANKNAME")
    var bankname: String? = null

    @SerializedName("BANKTXNID")
    var banktxnid: String? = null

    @SerializedName("CHECKSUMHASH")
    var checksumhash: String? = null

    @SerializedName("CURRENCY")
    var currency: String? = null

    @SerializedName("GATEWAYNAME")
    var gatewayname: String? = null

    @SerializedName("MID")
    var mid: String? = null

    @SerializedName("ORDERID")
    var orderid: String? = null

    @SerializedName("PAYMENTMODE")
    var paymentmode: String? = null

    @SerializedName("RESPCODE")
    var respcode: String? = null

    @SerializedName("RESPMSG")
    var respmsg: String? = null

    @SerializedName("STATUS")
    var status: String? = null

    /**
     * The amount arrives as text, so any numeric use must parse it and handle null itself.
     */
    @SerializedName("TXNAMOUNT")
    var txnamount: String? = null

    /**
     * Kept as the raw date text; nothing here parses it or checks its format.
     */
    @SerializedName("TXNDATE")
    var txndate: String? = null

    @SerializedName("TXNID")
    var txnid: String? = null

    @SerializedName("cardHash")
    var cardHash: String? = null

    @SerializedName("cardIndexNo")
    var cardIndexNo: String? = null

}
