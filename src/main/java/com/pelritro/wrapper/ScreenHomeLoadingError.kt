/*
 * Error screen shown when content fails to load, with two recovery buttons. Both buttons set the
 * state to start, show the loading screen, and then raise nwUp or nwDown according to the current
 * nwReachable, which restarts the state machine's flow. Restart App also calls clearUserInfo
 * first, so the flow starts again without the stored user details.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.TextView

class ScreenHomeLoadingError(activity: Activity) : Screen(activity) {

    val label : TextView
    val spacer : TextView
    val spacer2 : TextView
    val tryAgainBtn : Button
    val restartBtn : Button

    init {

        label = makeSpacer(40, "Loading of content failed...")
        label.setTextColor(Color.RED)

        spacer = makeSpacer()
        spacer2 = makeSpacer()

        tryAgainBtn = Button(activity)
        tryAgainBtn.setText("Try Again")
        tryAgainBtn.setOnClickListener {

            // The state is reset before the event is raised, so the state machine handles the
            // event from start.
            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()

            if (appStateMachine.nwReachable) {
                appStateMachine.handleEvent(AppEvents.nwUp)
            } else {
                appStateMachine.handleEvent(AppEvents.nwDown)
            }
        }

        restartBtn = Button(activity)
        restartBtn.setOnClickListener {
            // User info is cleared before the state reset and the event; this is the only
            // difference from Try Again.
            appStateMachine.clearUserInfo()
            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()
            if (appStateMachine.nwReachable) {
                appStateMachine.handleEvent(AppEvents.nwUp)
            } else {
                appStateMachine.handleEvent(AppEvents.nwDown)
            }
        }
        restartBtn.setText("Restart App")

        for (x in arrayOf(label, spacer, tryAgainBtn, spacer2, restartBtn)) {
            vert.addView(x)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // The buttons are TextViews too, so their labels are centered along with the text.
                x.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }

    }

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {}
}
