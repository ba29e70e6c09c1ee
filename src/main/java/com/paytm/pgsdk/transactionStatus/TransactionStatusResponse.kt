/*
 * The top-level type a transaction status JSON reply is read into, holding its body and head.
 */
package com.paytm.pgsdk.transactionStatus

import com.google.gson.annotations.SerializedName

class TransactionStatusResponse {

  @SerializedName("body")
    var body: Body? = null

    @SerializedName("head")
    var head: Head? = null



}
