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
            if (notif.imageUrl != null) {
                payload = """
{"title":"${notif.title}",
"msgContent":"${notif.body}",
"fromPic":"${notif.imageUrl}",
"data":${message.data["data"] ?: "{}"}
}
""".trimIndent()

            } else {
                payload = """
{"title":"${notif.title}",
"msgContent":"${notif.body}",
"data":${message.data["data"] ?: "{}"}
}
""".trimIndent()
            }
            log("PAYLOAD: $payload")

            var js = "Notifications.notify(0,$payload);"

            val home = WrapperActivity.screen as? ScreenHome
            this.apply { eval((home?.webView ?: return), js) }

        }


    }
}
