/*
 * Holds the body of a parsed transaction answer, including resultInfo and token.
 */
package com.paytm.pgsdk.redirectionv2

data class Body(
        val isAuthenticated: Boolean,
        val isAutoAppInvokeAllowed: Boolean,
        val resultInfo: ResultInfo,
        val txnToken: String
)
