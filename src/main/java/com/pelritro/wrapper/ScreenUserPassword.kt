/*
 * Builds a login screen as a vertical stack on the inherited vert container: a title, login id and
 * password fields, a Login button and a status line. The button stores the trimmed credentials in
 * appStateMachine and raises userSubmittedPassword. handleMessage turns network, server and
 * authentication messages into text and color on the status line. Tapping the title raises logout
 * instead.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ScreenUserPassword(activity: Activity) : Screen(activity) {

	val title: TextView
	val spacerBig: TextView
	val unameLabel: TextView
	val uname: EditText
	val pwdLabel: TextView
	val pwd: EditText
	val spacer: TextView
	val btn: Button
	val errorMessage: TextView
	val spacerBottom: TextView

	init {

		// The title falls back from depName to serverURL to a welcome line, and null and empty
		// both count as missing. For example, an empty depName with a set serverURL shows the URL.
		var depName = appStateMachine.depName ?: ""
		if (depName == "") depName = appStateMachine.serverURL ?: ""
		if (depName == "") depName = "Welcome to ${myApp!!.prodName}"

		title = makeSpacer(40, depName)
		title.setTextColor(Color.BLACK)
		title.setTextSize(20f)
		vert.addView(title); title.setOnClickListener { appStateMachine.handleEvent(AppEvents.logout) }
		spacerBig = makeSpacer(30); vert.addView(spacerBig)

		unameLabel = makeSpacer(text = "Login Id")
		vert.addView(unameLabel)
		// Prefills the login id from the stored userName, or leaves it empty when that is null.
		uname = EditText(activity); uname.setTextColor(Color.BLACK); uname.setText(appStateMachine.userName ?: "", TextView.BufferType.EDITABLE); vert.addView(uname)

		pwdLabel = makeSpacer(text = "Password")
		vert.addView(pwdLabel)
		// Combines the text class with the password variation so typed characters are masked.
		pwd = EditText(activity); pwd.setTextColor(Color.BLACK); pwd.setInputType(android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT); vert.addView(pwd)

		spacer = makeSpacer()
		vert.addView(spacer)
		btn = Button(activity); btn.setText("Login"); btn.setBackgroundColor(Color.rgb(0, 150, 0));
		btn.setTextColor(Color.WHITE)
		vert.addView(btn)
		btn.setOnClickListener {
			val unameText = uname.text.toString().trim()
			val pwdText = (pwd.text ?: "").toString().trim()
			// Empty input after trimming blocks submission and focuses the first empty field,
			// checking the login id first. Nothing is stored or sent in that case.
			if (unameText == "")
				uname.requestFocus()
			else if (pwdText == "")
				pwd.requestFocus()
			else {
				appStateMachine.userName = unameText
				appStateMachine.password = pwdText
				appStateMachine.handleEvent(AppEvents.userSubmittedPassword)
			}
		}

		errorMessage = makeSpacer();
		errorMessage.setTextColor(Color.RED);
		vert.addView(errorMessage)
		spacerBottom = makeSpacer(100); vert.addView(spacerBottom)

		// textAlignment exists only from API 17, so older devices keep the default alignment.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			for (view in arrayOf(title, unameLabel, uname, pwdLabel, pwd, btn))
				view.textAlignment = View.TEXT_ALIGNMENT_CENTER
		}
	} // constructor

	override fun relayout() {
		TODO("not implemented")
	}

	override fun handleMessage(msg: ScreenMessage) {
		when (msg) {
			ScreenMessage.nwUp -> {
				errorMessage.setText("")
				errorMessage.setTextColor(Color.BLACK)
			}
			ScreenMessage.nwDown -> {
				errorMessage.setText("Network Down")
				errorMessage.setTextColor(Color.RED)
			}
			ScreenMessage.serverDown -> {
				errorMessage.setText("Server Down")
				errorMessage.setTextColor(Color.RED)
			}
			ScreenMessage.contactingDTServer -> {
				errorMessage.setText("Authenticating...")
				errorMessage.setTextColor(Color.BLUE)
			}
			ScreenMessage.wrongPassword -> {
				errorMessage.setText("Incorrect Password")
				errorMessage.setTextColor(Color.RED)
			}
			else -> nop()
		}
	} // handleMessage

}
