package com.pelritro.wrapper

import android.content.Intent
import android.net.Uri

/**
 * The page's phone calls go out through the phone's dialer, when the app enables it.
 */
object PhoneOut {

    init {
        webViewClient.webViewJSONCmdHandlers["PhoneOut_call"] = this::call
    }

    private fun call(msg: Map<String, Any?>) {
        if (!App.enablePhoneIntegration) return
        WrapperActivity.shared?.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg["number"])))
    }
}
