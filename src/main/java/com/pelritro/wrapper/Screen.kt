package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * A screen that WrapperActivity shows: a light root holding the vertical column `vert`, in a
 * ScrollView unless scrolling is off (ScreenHome's web view fills the whole area).
 */
abstract class Screen(val activity: Activity, scrolling: Boolean = true) {

    private val root = RelativeLayout(activity)
    val vert = LinearLayout(activity)

    init {
        root.setBackgroundColor(Color.WHITE)
        vert.orientation = LinearLayout.VERTICAL
        if (scrolling) root.addView(ScrollView(activity).apply { addView(vert) }) else root.addView(vert)
    }

    fun getRelativeLayoutView(): RelativeLayout = root

    /** A TextView at least `height` dp tall. */
    fun makeSpacer(height: Int = 20, text: String = ""): TextView {
        val view = TextView(activity)
        view.text = text
        view.minHeight = height * screenInfo.density
        return view
    }

    abstract fun relayout()

    abstract fun handleMessage(msg: ScreenMessage)
}
