package com.paytm.pgsdk.redirectionv2

/**
 * Only resultCode decides the outcome; resultMsg is what gets shown on cancel.
 */
data class ResultInfo(
        val resultCode: String,
        val resultMsg: String,
        val resultStatus: String
)
