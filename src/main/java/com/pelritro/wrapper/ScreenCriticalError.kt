/*
 * Shows a fixed red warning above blue text that holds the state machine's sCriticalError,
 * centered on API 17 and later.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView

class ScreenCriticalError(activity: Activity) : Screen(activity) {

    val label : TextView
    val spacer : TextView
    val errorMessage : TextView

    init {

        label = makeSpacer(40, "Critical Error! You need to reinstall the App!!")
        label.setTextColor(Color.RED)

        spacer = makeSpacer()

        // A null sCriticalError shows as an empty line.
        errorMessage = makeSpacer(40, appStateMachine.sCriticalError ?: "")
        errorMessage.setTextColor(Color.BLUE)

        for (x in arrayOf(label, spacer, errorMessage)) {
            vert.addView(x)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                x.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }


    }

    override fun relayout() {
        TODO("not implemented")
    }
    /**
     * Every message is ignored, so this screen never changes once built.
     */
    override fun handleMessage(msg: ScreenMessage) {}
}
