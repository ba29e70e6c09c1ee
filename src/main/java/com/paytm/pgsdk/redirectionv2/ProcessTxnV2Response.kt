/*
 * Top-level shape Gson parses the form post's answer into: body plus head.
 */
package com.paytm.pgsdk.redirectionv2

data class ProcessTxnV2Response(
        val body: Body,
        val head: Head
)
