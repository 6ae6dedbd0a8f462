/*
 * Shows an offline notice above a status line, centered on API 17 and up. Tapping the notice asks
 * whether to switch server and raises logout on Yes. handleMessage copies
 * WorkingHoursLocationScheduler.trackingStatus into the status line when trackingStatusChanged
 * arrives.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

class ScreenWorkOffline(activity: Activity) : Screen(activity) {

	val label: TextView
	val spacer: TextView
	val errorMessage: TextView

	override fun relayout() {
	}

	init {
		label = makeSpacer(text = "You are offline")
		label.setTextColor(Color.GRAY)

		label.setOnClickListener {
			val dlgAlert = AlertDialog.Builder(activity)
			dlgAlert.setMessage("Switch server?")
			// Only a positive button is set, so dismissing the dialog leaves the state unchanged.
			dlgAlert.setPositiveButton("Yes", { dialog, which ->
				appStateMachine.handleEvent(AppEvents.logout)
			})
			dlgAlert.show()
		}

		spacer = makeSpacer();
		errorMessage = makeSpacer(); errorMessage.setTextColor(Color.BLUE)

		for (view in arrayOf (label, spacer, errorMessage)) {
			vert.addView(view)
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				view.textAlignment = View.TEXT_ALIGNMENT_CENTER
		}
	}

	override fun handleMessage(msg: ScreenMessage) {
		when (msg) {
			ScreenMessage.trackingStatusChanged -> errorMessage.setText(WorkingHoursLocationScheduler.trackingStatus)
			else -> {}
		} // when
	} // handleMessage

}
