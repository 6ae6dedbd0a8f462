/*
 * The app's single activity. It stores itself in the companion's shared so that singletons can
 * reach it, starts OSService, and turns connectivity broadcasts into nwUp or nwDown events for
 * appStateMachine. It tracks whether it is in the foreground and calls each callback the page
 * registered for that. Permission and activity results are routed by request code to
 * LocationHelper, CameraHelper, httpHelper and LocationSM. Screens are swapped through show, and
 * each showScreen call does nothing when a screen of that type is already up.
 */
package com.pelritro.wrapper

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlin.reflect.KClass

/**
 * The one activity of the app: it shows the screen that appStateMachine asks for and passes the
 * network, permission and activity results on to the objects that wait for them.
 */
open class WrapperActivity(mainClass: KClass<out Activity>) : AppCompatActivity() {

    init {
        // Each constructed instance overwrites the class stored in the companion.
        mainActivityClass = mainClass
    }

    companion object {
        /**
         * Set in onCreate and not cleared here; helpers such as WebView.eval do nothing while it
         * is null.
         */
        var shared: WrapperActivity? = null
        var screen: Screen? = null
        lateinit var mainActivityClass: KClass<out Activity>
        val alertIcon: Int get() = myApp!!.alertIcon
        /**
         * Starts false and changes only through setForeground.
         */
        private var foreground = false

        fun isForeground() = foreground
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = networkChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        shared = this
        startService(Intent(this, OSService::class.java))
        registerReceiver(networkReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        // Called once directly so that appStateMachine learns the network state at creation, not
        // only when a broadcast arrives.
        networkChanged()
    }

    private fun networkChanged() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as unreachable.
        appStateMachine.nwReachable = cm.activeNetworkInfo?.isConnected == true
        appStateMachine.handleEvent(if (appStateMachine.nwReachable) AppEvents.nwUp else AppEvents.nwDown)
    }

    override fun onResume() {
        super.onResume()
        setForeground(true)
    }

    override fun onPause() {
        super.onPause()
        setForeground(false)
    }

    private fun setForeground(inForeground: Boolean) {
        // Ignores repeated calls with the same value, so callbacks hear only changes. Each
        // registered name gets "window.name('true')" or 'false', with the boolean sent as a quoted
        // string.
        if (foreground == inForeground) return
        foreground = inForeground
        (screen as? ScreenHome)?.webView?.let { webView ->
            for (callback in appStateMachine.foregroundStatusCallbacks) webView.eval("window.$callback('$inForeground');")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read; an empty array, as from a cancelled request, counts as
        // denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            LocationHelper.MY_PERMISSIONS_REQUEST_ACCESS_LOCATION -> LocationHelper.onPermissionRequestResult(granted)
            CameraHelper.MY_PERMISSIONS_REQUEST_CAMERA -> if (granted) CameraHelper.dispatchTakePictureIntent()
            // A null message shows an empty toast.
            httpHelper.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE -> if (granted) toast(httpHelper.REQGRANT_MSG_EXTERNAL_STORAGE ?: "")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results other than RESULT_OK are dropped for every request code.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // The bitmap is null when the result carries no "data" extra.
            CameraHelper.CAMERAHELPER_REQUEST_IMAGE_CAPTURE -> CameraHelper.actOnImageCapture(data?.extras?.get("data") as? Bitmap)
            REQUEST_CHECK_SETTINGS -> LocationSM.handleEvent(LocationTrackingEvents.tryAgain)
        }
    }

    private fun show(newScreen: Screen) {
        screen = newScreen
        // The screen is recorded before its view replaces the whole content.
        setContentView(newScreen.getRelativeLayoutView())
    }

    /**
     * The type check keeps the current instance, and with it any web view state, when the same
     * screen is asked for again.
     */
    fun showScreenLoading() { if (screen !is ScreenLoading) show(ScreenLoading(this)) }
    fun showScreenAskEmail() { if (screen !is ScreenAskEmail) show(ScreenAskEmail(this)) }
    fun showScreenUserPwd() { if (screen !is ScreenUserPassword) show(ScreenUserPassword(this)) }
    fun showScreenHome() { if (screen !is ScreenHome) show(ScreenHome(this)) }
    fun showScreenHomeLoadingError() { if (screen !is ScreenHomeLoadingError) show(ScreenHomeLoadingError(this)) }
    fun showScreenCriticalError() { if (screen !is ScreenCriticalError) show(ScreenCriticalError(this)) }
    fun showScreenWorkOffline() { if (screen !is ScreenWorkOffline) show(ScreenWorkOffline(this)) }
}
