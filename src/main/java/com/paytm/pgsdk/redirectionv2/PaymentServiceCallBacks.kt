/*
 * Declares one callback reporting whether a service should stop.
 */
package com.paytm.pgsdk.redirectionv2

interface PaymentServiceCallBacks {

    fun onServiceStateChanged(shouldStopService : Boolean)

}
