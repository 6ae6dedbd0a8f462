/*
 * Sends a push notification that arrives while the app is in the foreground on to the web page.
 * Its title, body, optional image URL and raw "data" entry are built into a JSON object, which is
 * passed to Notifications.notify in the home screen's web view.
 */
package com.pelritro.wrapper

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        log("RECEIVED FIREBASE MESSAGE in foreground")

        // handles only when the app is in the foreground

        message.notification?.also { notif ->
            var payload = ""
            // The fromPic key is present only when the notification carries an image.
            if (notif.imageUrl != null) {
                // The "data" entry is inserted without escaping, so it must already be JSON text;
                // when it is missing, {} is used.
                payload = """
{"title":${jsonHelper.serialize(notif.title.toString())},
"msgContent":${jsonHelper.serialize(notif.body.toString())},
"fromPic":${jsonHelper.serialize(notif.imageUrl.toString())},
"data":${message.data["data"] ?: "{}"}
}
""".trimIndent()

            } else {
                payload = """
{"title":${jsonHelper.serialize(notif.title.toString())},
"msgContent":${jsonHelper.serialize(notif.body.toString())},
"data":${message.data["data"] ?: "{}"}
}
""".trimIndent()
            }
            log("PAYLOAD: $payload")

            val js = "Notifications.notify(0,$payload);"

            val home = WrapperActivity.screen as? ScreenHome
            // The message is dropped when the current screen is not ScreenHome or has no web view.
            eval(home?.webView ?: return, js)

        }


    }
}
