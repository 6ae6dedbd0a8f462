/*
 * Bridges notification requests from the web page to Android notifications. On first use, the
 * object registers four command handlers in webViewClient's table. On Android 8.0 and later it
 * also creates the channel that notify posts to. Each handler reads a callback name from the
 * message and answers by evaluating window.<callback>(...) in the home screen's WebView, and it
 * sends no reply when another screen is shown. notify keeps group-to-ID state in notiNum and
 * groupIdsToNums across calls.
 */
package com.pelritro.wrapper

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId

object Notifications {
    /**
     * Channel ID used both for the channel created in init and for every notification built in
     * notify, so the two must stay equal.
     */
    var CHANNEL_ID = "alerts"
        private set
    /**
     * Next ID handed to a non-numeric group; it starts at 1 and only grows.
     */
    var notiNum = 1

    /**
     * Runs once, the first time the object is accessed, so the handlers are not in the table until
     * something touches Notifications.
     */
    init {
        log("Registering watchForeground")
        webViewClient.webViewJSONCmdHandlers["Notifications_discoverCaps"] = this::discoverCaps
        webViewClient.webViewJSONCmdHandlers["Notifications_askForPermission"] = this::askPermission
        webViewClient.webViewJSONCmdHandlers["Notifications_notify"] = this::notify
        webViewClient.webViewJSONCmdHandlers["Notifications_getDevicePushRegInfo"] = this::devicePushRegInfo
        // Channels exist only from API 26; earlier versions post without one, so this block is
        // skipped there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create default notification channel
            try {
                val name = "Alerts"
                val descriptionText = myApp!!.prodName + " Updates"
                val importance = NotificationManager.IMPORTANCE_DEFAULT
                val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }
                // Register the channel with the system
                val notificationManager: NotificationManager =
                    myApp!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
                log ("Notification channel created")
            } catch (t: Throwable) {
                log ("Notification channel not created")
                t.printStackTrace()
            }
        }
    }

    /**
     * Maps non-numeric group IDs to IDs drawn from notiNum, so a later notification of the same
     * group replaces the earlier one instead of stacking.
     */
    val groupIdsToNums = HashMap<String, Int>()

    /**
     * Replies with fixed capability strings without querying the system.
     */
    private fun discoverCaps(msg: Map<String, Any?>) {
        val callback = msg["callback"] as? String
        (WrapperActivity.screen as? ScreenHome)?.webView?.let {
            eval (it,"window.$callback(\"full\",\"enabled\",\"granted\")")
        }
    }

    private fun devicePushRegInfo(msg: Map<String, Any?>) {
        log("devicePushRegInfo START ")
        val callback = msg["callback"] as? String

        // The token lookup is asynchronous, so the home screen is looked up again when the
        // listener runs, and the reply is dropped if that screen is gone by then.
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    log("devicePushRegInfo FAILED... ")
                    (WrapperActivity.screen as? ScreenHome)?.webView?.let { w ->
                        eval(w, "window.$callback({\"result\":\"failed\",\"pushType\":\"androidfcm\"})")
                    }
                    return@OnCompleteListener
                }

                // Get new Instance ID token
                log("devicePushRegInfo SUCCEEDED ")
                val token = task.result?.token
                val s = "{\"result\":\"success\",\"pushType\":\"androidfcm\",\"devRegId\":\"$token\"}"
                log("devicePushRegInfo s -> $s ")

                (WrapperActivity.screen as? ScreenHome)?.webView?.let {
                    eval (it,"window.$callback($s)")
                }
            })

    }

    /**
     * Reports granted straight away, without showing any system prompt.
     */
    private fun askPermission(msg: Map<String, Any?>) {
        val callback = msg["callback"] as? String
        (WrapperActivity.screen as? ScreenHome)?.webView?.let {
            eval (it,"window.$callback(\"granted\")")
        }
    }

    private fun notify(msg: Map<String, Any?>) {
        log("NOTIFY: ")
        try {
            // A missing payload, or one that is not a map, throws here and ends in the catch
            // below.
            val payload = msg["payload"] as Map<String, Any>
            val data = payload["data"] as? Map<String, Any>
            val builder = NotificationCompat.Builder(WrapperActivity.shared!!, CHANNEL_ID)
                .setSmallIcon(WrapperActivity.alertIcon)
                .setContentTitle(payload["title"] as CharSequence?)
                .setContentText(payload["msgContent"] as CharSequence?)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)
            var groupId : String? = null
            data?.let {
                if (it["groupId"] != null) {
                    groupId = it["groupId"] as String?
                    log ("GROPUID $groupId")
                }
            }
            // Notifications without a groupId all fall under "-", so they share one ID and one
            // PendingIntent, and each one replaces the last.
            if (groupId == null) groupId = "-"
            log ("GROPUID2 $groupId")
            val intent = Intent(WrapperActivity.shared!!.applicationContext, WrapperActivity.mainActivityClass.java).apply {
                action = Intent.ACTION_ATTACH_DATA
                addCategory(Intent.CATEGORY_LAUNCHER)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            data?.let {
                val sData = jsonHelper.serialize(data)
                log ("SDATA $sData")
                intent.putExtra("data", sData)
            }
            // The request code comes from the group's hash. FLAG_UPDATE_CURRENT refreshes the data
            // extra of an existing PendingIntent with the same code, so a tap delivers that
            // group's latest data.
            builder.setContentIntent(PendingIntent.getActivity(WrapperActivity.shared!!.applicationContext, groupId!!.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT))
            // For example, groupId "42" gives ID 42. The first "chat" takes notiNum (1, which then
            // becomes 2) and is stored, and a later "chat" reuses 1.
            var notId : Int? = groupId!!.toIntOrNull()
            if (notId == null) {
                notId = groupIdsToNums[groupId]
                if (notId == null) {
                    notId = notiNum++
                    groupIdsToNums[groupId!!] = notId
                }
            }
            with(NotificationManagerCompat.from(WrapperActivity.shared!!.applicationContext)) {
                notify(notId, builder.build())
            }
        } catch (e: Exception) {
            // Any failure in building or posting is only logged, and the page gets no reply from
            // notify.
            log ("NOTIFY EXCEPTION: $e")
        }
    }
}
