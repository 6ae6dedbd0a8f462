/*
 * The app object publishes itself through the global myApp, then runs initAllObjects on a
 * background thread through Anko's doAsync.
 */
package com.pelritro.wrapper

import android.app.Application
import org.jetbrains.anko.doAsync

var myApp : App? = null

open class App(val prodName: String, val alertIcon: Int) : Application() {

    init {
        myApp = this

        doAsync {
            initAllObjects()
        }
    }

    companion object {
        var enablePhoneIntegration = false
    }
}
