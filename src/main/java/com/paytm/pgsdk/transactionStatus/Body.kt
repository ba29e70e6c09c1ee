/*
 * Holds the body section of a transaction status reply, with each field tied to its JSON key for
 * Gson.
 */
package com.paytm.pgsdk.transactionStatus

import com.google.gson.annotations.SerializedName

class Body {
    @SerializedName("callbackUrl")
    var callbackUrl: String? = null


    @SerializedName("resultInfo")
    var resultInfo: ResultInfo? = null
    @SerializedName("txnInfo")
    var txnInfo: TxnInfo? = null


}
