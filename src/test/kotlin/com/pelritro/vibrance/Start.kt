/*
 * Starts the app against a fresh StandInServer without asserting anything. It idles the main
 * looper 100 times with 10 ms sleeps so that background work can post its results, then prints
 * every non-blank TextView text.
 */
package com.pelritro.vibrance

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelritro.standin.StandInServer
import com.pelritro.wrapper.appStateMachine
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app under Robolectric (its host here) against the server stand-in and prints its screen. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        appStateMachine.ssoURL = StandInServer().url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives background threads time to run; the next idle runs what they posted.
            Thread.sleep(10)
        }
        // Collects texts depth-first in child order.
        fun texts(view: View): List<String> = if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else listOfNotNull((view as? TextView)?.text?.toString())
        println("The app shows: " + texts(activity.window.decorView).filter { it.isNotBlank() })
    }
}
