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
    val btn1 : Button
    val btn2 : Button

    init {

        label = makeSpacer(40, "Loading of content failed...")
        label.setTextColor(Color.RED)

        spacer = makeSpacer()
        spacer2 = makeSpacer()

        btn1 = Button(activity)
        btn1.setText("Try Again")
        btn1.setOnClickListener {

            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()

            if (appStateMachine.nwReachable) {
                appStateMachine.handleEvent(AppEvents.nwUp)
            } else {
                appStateMachine.handleEvent(AppEvents.nwDown)
            }
        }

        btn2 = Button(activity)
        btn2.setOnClickListener {
            appStateMachine.clearUserInfo()
            appStateMachine.state = AppState.start
            WrapperActivity.shared?.showScreenLoading()
            if (appStateMachine.nwReachable) {
                appStateMachine.handleEvent(AppEvents.nwUp)
            } else {
                appStateMachine.handleEvent(AppEvents.nwDown)
            }
        }
        btn2.setText("Restart App")

        for (x in arrayOf(label, spacer, btn1, spacer2, btn2)) {
            vert.addView(x)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                x.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
        }

    }

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {}
}
