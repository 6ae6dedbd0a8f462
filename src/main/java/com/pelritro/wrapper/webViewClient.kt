/*
 * Receives string messages from the web page and turns them into app state machine events, stored
 * session data or calls to registered JSON command handlers. It also decides how the WebView
 * treats navigations and resource loads. Navigations whose path holds /fd/ or /fdna/ are handed to
 * httpHelper to download instead of being shown. Every other navigation and every resource load is
 * left to the WebView.
 */
package com.pelritro.wrapper

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.Timer
import java.util.TimerTask

object webViewClient : WebViewClient() {

    /**
     * Keyed by the cmd field of a json: message; each handler gets the whole parsed map, cmd
     * included.
     */
    val webViewJSONCmdHandlers = HashMap<String, (Map<String,Any?>)->Unit>()

    var sessionCookie = ""

    fun handleWebViewMsg(msg : String){
        if (msg == "logout") {
            log("LOGOUT")
            // logout is handled after a short delay
            val timer = Timer("LOGOUT",false)
            timer.schedule(object : TimerTask() {
                override fun run() {
                    appStateMachine.handleEvent(AppEvents.logout)
                }
            },500)
        }
        else if (msg == "reload") {
            appStateMachine.handleEvent(AppEvents.reload)
        }
        else if (msg == "pageLoaded") {
            appStateMachine.handleEvent(AppEvents.webpageLoaded)
        }
        else if (msg == "disconnected") {
            appStateMachine.handleEvent(AppEvents.serverDown)
        }
        else if (msg == "reauthenticate") {
            appStateMachine.handleEvent(AppEvents.authKeyNotValidatedByServer)
        }
        else if (msg ==  "backAtHome") {
            // Sends the whole task to the background; does nothing if no WrapperActivity is
            // shared.
            WrapperActivity.shared?.moveTaskToBack(true)
        } else {
            if (msg.startsWith("cookie:")) {
                // Drops the seven-character "cookie:" prefix, so "cookie:abc" stores "abc".
                sessionCookie = msg.substring(7)
            } else if (msg.startsWith("log:")){
                log(msg)
            }
            else if (msg.startsWith("json:")) {
                val jsonStr = msg.substring(5)
                val json = jsonHelper.parseMap(jsonStr) as? Map<String, Any?>
                val cmd = json?.get("cmd") as? String
                if (cmd!=null) {
                    // An unknown cmd gets a fallback that logs the cmd and the registered keys, so
                    // the message is dropped without error.
                    val handler: (Map<String, Any?>) -> Unit = webViewJSONCmdHandlers[cmd] ?: {
                        log("Don't know how to handle JSON cmd $cmd from webview")
                        log("CURRENT KEYS are: ")
                        for (k in webViewJSONCmdHandlers.keys){
                            log("KEY: "+k)
                        }
                    }
                    // json cannot be null here, since cmd was read from it.
                    handler(json!!)
                } else {
                    log("Webview message with JSON is missing cmd:")
                }
            }
            else {
                log("Handle Webview msg "+msg)
            }
        }
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        return commonShouldInterceptRequest(url)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val path = request!!.url.path
        return commonShouldInterceptRequest(path)
    }

    fun commonShouldInterceptRequest(url: String?): WebResourceResponse? {
        if ((url != null) && url.contains("/fd/",true)){
        }
        // Returning null makes the WebView load the resource itself.
        return null
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        // deprecated variant
        log("DEPRECATED shouldOverrideUrlLoading")
        // this variant gets the whole URL; the download takes its path on the server, as the other variant gives it
        return commonShouldOverrideUrlLoading(view, Uri.parse(url).path ?: return false)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // NOT DEPRECATED
        log("NEW shouldOverrideUrlLoading")
        // A URL with no path is left to the WebView.
        val path = request!!.url.path ?: return false
        return commonShouldOverrideUrlLoading(view, path)
    }

    fun commonShouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        log("commonShouldOverrideUrlLoading FOR "+url)
        // This check is case-sensitive; a path like /fdx passes it but fails the next check, so
        // the method returns false.
        if (!url.contains("/fd",false)){
            // not a FD url
            return false
        }
        if ((url.contains("/fd/",false) || (url.contains("/fdna/",false)))){
            log("IS FD")
            // The result is returned as is: true stops the WebView from loading the page, and
            // false lets it load.
            return httpHelper.downloadToFileAndOpen(url)
        }
        return false
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        System.err.println("PAGE FINISHED LOADING: "+url)
        super.onPageFinished(view, url)
    }
}
