package com.pelritro.wrapper

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class ScreenAskEmail(activity: Activity) : Screen(activity) {

    val label : TextView
    val input : EditText
    val spacer : TextView
    val btn : Button
    val errorMessage : TextView

    init {

        label = TextView(activity)
        label.setText("Your registered email")
        label.setTextColor(Color.BLACK)
        vert.addView(label)

        input = EditText(activity)
        input.setTextColor(Color.BLACK)
        vert.addView(input)

        spacer = makeSpacer()
        vert.addView(spacer)

        btn = Button(activity)
        btn.setText("Submit")
        vert.addView(btn)

        errorMessage = makeSpacer()
        errorMessage.setTextColor(Color.RED)
        vert.addView(errorMessage)

        btn.setOnClickListener {

            // handleMessage disables the button while there is no network, the server is down or
            // the server is being contacted, so a click in those states submits nothing.
            if (!btn.isEnabled()) {
                return@setOnClickListener
            }

            log("BUTTON CLICKED!!")

            val email = input.getText().toString().trim()

            // Empty input raises no event; focus just goes back to the field.
            if (email == "") {
                input.requestFocus()
                return@setOnClickListener
            }

            // Input starting with a URL scheme selects the server instead of an email
            if (email.startsWith("http://", true) ||
                email.startsWith("https://", true) ) {

                // The URL keeps its original case and is set before the event is raised, so the
                // new value is already stored when handleEvent runs.
                appStateMachine.serverURL = email
                appStateMachine.handleEvent(AppEvents.serverURLSubmitted)
            }

            else {

                appStateMachine.userEmail = email.toLowerCase()
                appStateMachine.handleEvent(AppEvents.emailSubmitted)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // textAlignment only exists from API 17, so older devices keep default alignment; the
            // button is not in this list.
            for (x in arrayOf(label, input, errorMessage)) x.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }

        input.requestFocus()

    }

    override fun relayout() {
        TODO("not implemented")
    }

    override fun handleMessage(msg: ScreenMessage) {

        // The update is queued on the main looper, so the views are changed on the main thread
        // whatever thread calls handleMessage.
        mainLooper.post {

            // The error line is reset for every message, so only unrecognizedEmail leaves an error
            // showing; unmatched messages just clear it.
            errorMessage.setText(" ")

            return@post when (msg) {
                ScreenMessage.nwUp -> {
                    btn.setEnabled(true)
                    btn.setText("Submit")
                }
                ScreenMessage.nwDown -> {
                    btn.setEnabled(false)
                    btn.setText("No Network")
                }
                ScreenMessage.serverDown -> {
                    btn.setEnabled(false)
                    btn.setText("Server Down")
                }
                ScreenMessage.contactSSO -> {
                    btn.setEnabled(false)
                    btn.setText("Contacting Server")
                }
                ScreenMessage.unrecognizedEmail -> {
                    btn.setEnabled(true)
                    btn.setText("Submit")
                    errorMessage.setText("Unrecognized email")
                }
                else -> {
                }
            }
        }

    }
}
