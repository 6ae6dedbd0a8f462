// Stand-in for Firebase Cloud Messaging's service and message (com.google.firebase.messaging).
// The push server can't be had here: a message reaches the app when something calls
// onMessageReceived, as FCM does while the app is in the foreground.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(val notification: Notification?, val data: Map<String, String>) {
    class Notification(val title: String?, val body: String?, val imageUrl: Uri?)
}
