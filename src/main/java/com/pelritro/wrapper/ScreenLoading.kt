/*
 * Shows a centered "Loading..." label on a 20-point font and updates its text and color from
 * screen messages. The display size is read and logged when the screen is built. handleMessage
 * changes the label directly on the calling thread, unlike ScreenAskEmail, which posts to the main
 * looper.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.graphics.Point
import android.util.Log
import android.view.View
import android.widget.TextView

class ScreenLoading(activity: Activity) : Screen(activity) {

    val label : TextView

    init {

        val windowManager = activity.getWindowManager()
        val display = windowManager.getDefaultDisplay()
        val size = Point()
        display.getSize(size)
        val displayWidth = size.x
        val displayHeight = size.y

        Log.e("Width", "" + displayWidth)
        Log.e("height", ""+displayHeight)

        label = TextView(activity)
        label.setText("Loading...")
        label.setTextColor(Color.BLACK)
        label.setTextSize(20.0f)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            label.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        vert.addView(label)

    }

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {
        // nwDown and serverDown show an orange waiting message, nwUp restores the black
        // "Loading..." text, and contactingDTServer shows "Authenticating...". Every other message
        // leaves the label as it is.
        when (msg) {
            ScreenMessage.nwDown -> {
                label.setText("Waiting for network to be available...")
                label.setTextColor(ORANGE)
            }
            ScreenMessage.serverDown -> {
                label.setText("Server may be down, will retry shortly...")
                label.setTextColor(ORANGE)
            }
            ScreenMessage.nwUp -> {
                label.setText("Loading...")
                label.setTextColor(Color.BLACK)
            }
            ScreenMessage.contactingDTServer -> {
                label.setText("Authenticating...")
                label.setTextColor(Color.BLACK)
            }
            else -> {}
        }
    }

}
