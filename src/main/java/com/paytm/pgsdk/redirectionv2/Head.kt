/*
 * Holds the head of a parsed transaction answer: timestamp and version.
 */
package com.paytm.pgsdk.redirectionv2

data class Head(
        val responseTimestamp: String,
        val version: String
)
