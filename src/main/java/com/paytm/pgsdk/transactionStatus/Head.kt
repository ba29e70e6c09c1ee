/*
 * Holds the head section of the reply, and any key absent from the JSON leaves its field null.
 */
package com.paytm.pgsdk.transactionStatus

import com.google.gson.annotations.SerializedName

class Head {

    @SerializedName("responseTimestamp")
    var responseTimestamp: String? = null

    @SerializedName("version")
    var version: String? = null
}
