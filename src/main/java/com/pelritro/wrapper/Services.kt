/*
 * Holds process-wide service state and a screen on/off receiver. The receiver shows a toast
 * through the running service and calls setDeviceScreenonOnOff in the home screen's web page if
 * the page defines that function.
 */
package com.pelritro.wrapper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.webkit.WebView
import android.widget.Toast

var OSServiceRunning = false
var theService: OSService? = null

val screenOnOffReceiver = object : BroadcastReceiver() {
	override fun onReceive(context: Context, intent: Intent) {
		if (intent.action == Intent.ACTION_SCREEN_OFF) {
			if (theService != null) Toast.makeText(theService, "Screen Off", Toast.LENGTH_LONG).show()
			(WrapperActivity.screen as? ScreenHome)?.webView?.let { it: WebView ->
				eval (it, "if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('off');")
			}
		}
		else if (intent.action == Intent.ACTION_SCREEN_ON) {
			System.err.println("SCREEN ON");
			if (theService != null) Toast.makeText(theService, "Screen ON", Toast.LENGTH_LONG).show()
			(WrapperActivity.screen as? ScreenHome)?.webView?.let { it: WebView ->
				eval(it, "if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('on');")
			}
		}
	}
}

/**
 * Does nothing when no service instance is set.
 */
fun serviceToast (msg: String) {
	theService?.let { Toast.makeText(it, msg, Toast.LENGTH_LONG).show() }
}
