/*
 * A single shared WebChromeClient that overrides nothing, so it keeps the default behavior.
 */
package com.pelritro.wrapper

import android.webkit.WebChromeClient

object webChromeClient : WebChromeClient() {
}
