/*
 * Listens for screen on and off broadcasts while the service exists and records whether it has
 * been started. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.pelritro.wrapper

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder

class OSService: Service() {

    override fun onCreate() {
        log("SERVICE CREATED")
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON).apply {
            addAction(Intent.ACTION_SCREEN_OFF)
        }
        registerReceiver (screenOnOffReceiver, filter)
        // Publishes this instance for other code once the receiver is in place.
        theService = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log ("SERVICE onStartCommand")
        serviceToast("SERVICE onSTARTCOMMAND")
        OSServiceRunning = true
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        log ("SERVICE onBind")
        return null
    }

    override fun onDestroy() {
        log ("SERVICE onDestroy")
        unregisterReceiver(screenOnOffReceiver)
        OSServiceRunning = false
    }
}
