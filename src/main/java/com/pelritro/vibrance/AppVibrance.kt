/*
 * Registers the Vibrance application, with its name and alert icon, and switches on phone
 * integration.
 */
package com.pelritro.vibrance

import com.pelritro.vibrance.Vibrance.R
import com.pelritro.wrapper.App

class AppVibrance : App("Vibrance", R.drawable.vibrance) {
    init {
        enablePhoneIntegration = true
        System.err.println("ENABED PHONE INTEGRATION")
    }
}
