/*
 * Shared helpers: an orange colour constant, a main-looper Handler, loose integer coercion,
 * trailing-slash normalisation, toasts posted to the UI thread, forced initialisation of
 * singletons, and JavaScript execution in a WebView.
 */
package com.pelritro.wrapper

import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import org.jetbrains.anko.runOnUiThread

val ORANGE = Color.rgb(242,111,33)

val mainLooper = Handler(Looper.getMainLooper())

/**
 * Numbers are truncated (3.9 gives 3); anything else is parsed from its string form, so "12" gives
 * 12 and "abc" throws NumberFormatException.
 */
fun int_(o:Any) : Int {
    return when (o) {
        is Number -> o.toInt()
        else -> o.toString().toInt()
    }
}

fun ensureSlash(s:String) : String {
    return if (s.endsWith("/")) {
        s
    } else {
        s + "/"
    }
}

/**
 * Strips only one trailing slash: "a//" becomes "a/".
 */
fun ensureNoSlash(s:String) : String {
    return if (s.endsWith("/")) {
        s.substring(0, s.length - 1)
    } else {
        s
    }
}

fun toast(s:String) {
    myApp!!.runOnUiThread {
        Toast.makeText(myApp!!, s, Toast.LENGTH_SHORT).show()
    }
}

// Touches each singleton so that it gets initialized
fun initAllObjects() {
    WorkingHoursLocationScheduler
    LocationSM
    LocationHelper
    CameraHelper.mCurrentPhotoPath
    Notifications
    PhoneOut
}

fun WebView.eval(js:String) {
    // Does nothing while WrapperActivity.shared is null; KitKat and later evaluate directly, older
    // releases fall back to a javascript: URL.
    WrapperActivity.shared?.runOnUiThread {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null)
        } else {
            loadUrl("javascript:${js}")
        }
    }
}

@JvmName("evalIn")
fun eval(webView: WebView, js: String) = webView.eval(js)

fun log(msg: String) {
    Log.i("wrapper", msg)
}

fun nop() {}
