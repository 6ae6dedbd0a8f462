// Stand-in for Firebase's instance id (com.google.firebase.iid): the push token of this install,
// made once and kept in the app's preferences. No push server can be had here to register it with.
package com.google.firebase.iid

import android.app.ActivityThread
import android.content.Context
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseInstanceId private constructor() {

    val instanceId: Task<InstanceIdResult>
        get() {
            val prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_iid", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("token", it).apply()
            }
            return Task(InstanceIdResult(token))
        }

    companion object {
        private val instance = FirebaseInstanceId()
        fun getInstance() = instance
    }
}

class InstanceIdResult(val token: String)
