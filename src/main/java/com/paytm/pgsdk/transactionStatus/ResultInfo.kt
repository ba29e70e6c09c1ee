/*
 * Holds the result section of a transaction status reply as nullable fields mapped to JSON keys.
 */
package com.paytm.pgsdk.transactionStatus

import com.google.gson.annotations.SerializedName

class ResultInfo {

    @SerializedName("resultCode")
    var resultCode: String? = null

    @SerializedName("resultMsg")
    var resultMsg: String? = null

    @SerializedName("resultStatus")
    var resultStatus: String? = null
    /**
     * It is a Boolean? so that an absent retry key stays null, which is kept apart from false.
     */
    @SerializedName("retry")
    var retry: Boolean? = null

}
