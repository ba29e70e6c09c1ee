/*
 * Builds view models for a ViewModelProvider, passing the Application to RedirectionV2ViewModel
 * and throwing IllegalArgumentException for other classes.
 */
package com.paytm.pgsdk.redirectionv2

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class VMFactory(private val application: Application) : ViewModelProvider.Factory {

    override fun <T : ViewModel> create(modelClass: Class<T>): T {

        // Also true when a supertype of RedirectionV2ViewModel is requested.
        if (modelClass.isAssignableFrom(RedirectionV2ViewModel::class.java)) {
            return RedirectionV2ViewModel(application) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }

}
