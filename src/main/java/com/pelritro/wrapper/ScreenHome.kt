/*
 * Hosts a full-screen WebView that loads the state machine's selfLoadingURL, with JavaScript
 * enabled and cookies accepted. Page scripts talk back through a "webview" bridge whose post calls
 * go to webViewClient.handleWebViewMsg. Downloads are passed to an external app with an
 * ACTION_VIEW intent. Network up and down messages are passed to optional JavaScript hooks on the
 * page.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView

class ScreenHome(activity: Activity) : Screen(activity, false) {

    val webView : WebView

    init {

        // Cookies are enabled process-wide before anything loads.
        android.webkit.CookieManager.getInstance().setAcceptCookie(true)

        webView = WebView(activity)
        webView.setLayoutParams(ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ))

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = false
        }

        webView.settings.javaScriptEnabled = true

        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // Exposed to page scripts as window.webview.post(msg)
        webView.addJavascriptInterface(object : Any() {
            // @JavascriptInterface is required for page scripts to call this method on API 17 and
            // later; WebView calls it on its own background thread, not the UI thread.
            @JavascriptInterface fun post(msg : String) {
                webViewClient.handleWebViewMsg(msg)
            }
        }, "webview")

        // selfLoadingURL must be set before this screen is built, or !! throws here.
        webView.loadUrl( appStateMachine.selfLoadingURL!! )

        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient

        webView.setDownloadListener { url, ua, contentDisposition, mimetype, contentLength ->

            log("DOWNLOAD LISTEENER FOR " + url);

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // NEW_TASK is needed because the intent is started from the application context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                WrapperActivity.shared!!.getApplicationContext().startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // If no installed app handles the URL, the user gets a toast instead of a crash.
                toast("No app on your device to open this file")
            }
        }

        this.getRelativeLayoutView().addView(webView)

    }

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {
        when (msg) {
            // Each script first checks that the hook exists, so pages that don't define it are
            // left unaffected.
            ScreenMessage.nwUp -> eval(webView, "if (window.deviceNetworkUp) {window.deviceNetworkUp();}")
            ScreenMessage.nwDown -> eval(webView, "if (window.deviceNetworkDown) {window.deviceNetworkDown();}")
            else -> {}
        }

    }

}// ScreenHome
