package com.pelritro.wrapper

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager.GPS_PROVIDER
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.WebResourceRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import com.pelritro.vibrance.MainActivity
import com.pelritro.vibrance.Vibrance.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class DeviceJobsTest : AppHarness() {

    @Test
    fun watchForegroundStatusFollowsPauseAndResume() {
        signIn()
        // Registering the callback reports the current state, true, at once.
        json(""""cmd":"watchForegroundStatus","callback":"f"""")
        waitForJs("window.f('true');")
        // Pausing evaluates 'false' through setForeground; resuming evaluates 'true' again.
        controller.pause()
        waitForJs("window.f('false');")
        controller.resume()
        waitForJs("window.f('true');")
    }

    @Test
    fun locReadGivesLastFixWithPermission() {
        signIn()
        grant(ACCESS_FINE_LOCATION)
        // The permission is granted before the fix, so the read returns this fix.
        gps.simulateLocation(fix(48.5, 2.25))
        json(""""cmd":"locRead","help":"h","callback":"c"""")
        // The arguments are code, latitude, longitude and accuracy, with 5.0 coming from fix.
        waitForJs("window.c(0,48.5,2.25,5.0)")
    }

    @Test
    fun locReadWithoutPermissionAnswers25() {
        signIn()
        json(""""cmd":"locRead","help":"h","callback":"c"""")
        // With no grant, the command makes the app request the permission, and the user denies it.
        answerPermissionRequest(false)
        // A denied read reports zero coordinates and an accuracy of -1.0.
        waitForJs("window.c(25,0.0,0.0,-1.0)")
    }

    @Test
    fun locStartTracksUntilGpsOffAndRetriesAndEnds() {
        signIn()
        grant(ACCESS_FINE_LOCATION)
        json(""""cmd":"locStart","help":"h","key":"k","callback":"s"""")
        gps.simulateLocation(fix(1.5, 2.5))
        waitForJs("window.s(0,1.5,2.5,5.0)")
        // Turning GPS off makes the callback report the denial code and moves LocationSM to
        // needsPermission.
        gps.setProviderEnabled(GPS_PROVIDER, false)
        waitForJs("window.s(25,0.0,0.0,-1.0)")
        assertEquals(LocationTrackingStates.needsPermission, LocationSM.state)
        gps.setProviderEnabled(GPS_PROVIDER, true)
        // After GPS is back, locRetry registers a GPS listener again.
        json(""""cmd":"locRetry"""")
        waitFor("tracking again") { gps.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        gps.simulateLocation(fix(3.5, 4.5))
        waitForJs("window.s(0,3.5,4.5,5.0)")
        // Ending the only key removes every GPS listener.
        json(""""cmd":"locEnd","key":"k"""")
        waitFor("updates ended") { gps.getLocationUpdateListeners(GPS_PROVIDER).isEmpty() }

        json(""""cmd":"locStart","help":"h","key":"k","callback":"s"""")
        // Two keys with one callback share a single tracking session.
        json(""""cmd":"locStart","help":"h","key":"k2","callback":"s"""")
        waitFor("tracking again") { gps.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        page("reauthenticate") // the page is gone: its listener drops out at the next fix
        waitForScreen<ScreenUserPassword>()
        gps.simulateLocation(fix(5.5, 6.5))
        // The one fix ends the needs of both keys.
        waitFor("updates ended without the page") { gps.getLocationUpdateListeners(GPS_PROVIDER).isEmpty() }
    }

    @Test
    fun locStartWithGpsOffOpensLocationSettingsAndTracksOnReturn() {
        signIn()
        grant(ACCESS_FINE_LOCATION)
        gps.setProviderEnabled(GPS_PROVIDER, false)
        json(""""cmd":"locStart","help":"h","key":"k","callback":"s"""")
        // With GPS off, locStart opens the location settings for a result instead of tracking.
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.action)
        gps.setProviderEnabled(GPS_PROVIDER, true)
        // An OK result goes through onActivityResult, which sends tryAgain to LocationSM.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitFor("tracking") { gps.getLocationUpdateListeners(GPS_PROVIDER).isNotEmpty() }
        gps.simulateLocation(fix(7.5, 8.5))
        waitForJs("window.s(0,7.5,8.5,5.0)")
    }

    private fun installCamera() {
        // Adds a camera activity with an IMAGE_CAPTURE filter so that the capture intent resolves.
        val camera = ComponentName("org.example.camera", "org.example.camera.Capture")
        shadowOf(myApp!!.packageManager).addActivityIfNotPresent(camera)
        shadowOf(myApp!!.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    private fun takePictureWith(bytes: ByteArray) {
        // Exactly one activity must be started for a result, and it must carry EXTRA_OUTPUT.
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertTrue(camera.intent.hasExtra(MediaStore.EXTRA_OUTPUT))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // Writes the picture to the path the app chose and returns OK with an empty intent, so the
        // app reads the file rather than a bitmap.
        File(CameraHelper.mCurrentPhotoPath!!).writeBytes(bytes)
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
    }

    @Test
    fun cameraPicAsksPermissionThenUploadsPicture() {
        signIn()
        // The upload is accepted only with the session cookie; the next test leaves it out.
        takeSessionCookie()
        installCamera()
        grant(WRITE_EXTERNAL_STORAGE)
        json(""""cmd":"cameraPic","callback":"p"""")
        // Storage is granted but the camera is not, so the request uses the camera code.
        assertEquals(CameraHelper.MY_PERMISSIONS_REQUEST_CAMERA, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermissionRequest(true)
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())
        takePictureWith(jpeg)
        val name = File(CameraHelper.mCurrentPhotoPath!!).name
        waitForJs("window.p(0,'/fd/$name');")
        assertTrue(jpeg.contentEquals(server.files[name]))
    }

    @Test
    fun cameraPicUploadRefusedWithoutSessionReportsServerError() {
        signIn()
        installCamera()
        grant(CAMERA, WRITE_EXTERNAL_STORAGE)
        json(""""cmd":"cameraPic","callback":"p"""")
        takePictureWith(byteArrayOf(1, 2, 3))
        waitFor("server error") { shadowOf(webView).lastEvaluatedJavascript?.startsWith("window.p(2,'Server Error <") == true }
    }

    private fun navigate(path: String) = webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(server.url.removeSuffix("/") + path)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun fileLinkIsDownloadedAndOpenedAfterStoragePermission() {
        signIn()
        takeSessionCookie()
        server.files["report.pdf"] = "%PDF-1".toByteArray()
        // An /fdna/ link without storage permission leads to a request; once granted, the app asks
        // the user to tap again.
        assertTrue(navigate("/fdna/report.pdf"))
        answerPermissionRequest(true)
        waitFor("thanks") { ShadowToast.getTextOfLatestToast() == "Thanks! Please try downloading the file again now" }
        // An /fd/ link saves to Downloads/Vibrance and starts a chooser whose EXTRA_INTENT views
        // the file with its MIME type.
        assertTrue(navigate("/fd/report.pdf"))
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Vibrance/report.pdf")
        waitFor("the chooser") { shadowOf(myApp).peekNextStartedActivity() != null }
        val view = shadowOf(myApp).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", view.type)
        assertEquals(Uri.fromFile(saved), view.data)
        assertEquals("%PDF-1", saved.readText())
        // older web views hand the whole URL to the deprecated variant
        server.files["notes.txt"] = "n".toByteArray()
        // This file is saved in the same folder as the first.
        assertTrue(webViewClient.shouldOverrideUrlLoading(webView, server.url + "fd/notes.txt"))
        waitFor("the second chooser") { shadowOf(myApp).peekNextStartedActivity() != null }
        assertEquals("n", File(saved.parentFile, "notes.txt").readText())
    }

    @Test
    fun fileLinkServerErrorIsToldAndNothingOpens() {
        signIn()
        takeSessionCookie()
        grant(WRITE_EXTERNAL_STORAGE)
        // A missing file shows the server error toast and starts nothing.
        assertTrue(navigate("/fd/missing.pdf"))
        waitFor("server error toast") { ShadowToast.getTextOfLatestToast() == "Server didn't serve the file..." }
        assertNull(shadowOf(myApp).peekNextStartedActivity())
        shadowOf(myApp).checkActivities(true) // no app on the device opens what the page downloads
        // A blob download with no app able to open it reports that to the user.
        shadowOf(webView).downloadListener.onDownloadStart("blob:${server.url}1", "", "", "", 0)
        waitFor("no app toast") { ShadowToast.getTextOfLatestToast() == "No app on your device to open this file" }
    }

    @Test
    fun notificationsNotifyShowsOneNotificationPerGroup() {
        signIn()
        val manager = shadowOf(myApp!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // groupId "7" becomes notification id 7. The tap opens MainActivity with the data JSON as
        // an extra.
        json(""""cmd":"Notifications_notify","payload":{"title":"T","msgContent":"M","data":{"groupId":"7"}}""")
        val notification = manager.getNotification(7)
        assertEquals("alerts", notification.channelId)
        assertEquals(R.drawable.vibrance, notification.smallIcon.resId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        json(""""cmd":"Notifications_notify","payload":{"title":"T","msgContent":"no group"}""")
        json(""""cmd":"Notifications_notify","payload":{"title":"T","msgContent":"chat 1","data":{"groupId":"chat"}}""")
        json(""""cmd":"Notifications_notify","payload":{"title":"T","msgContent":"chat 2","data":{"groupId":"chat"}}""")
        // Three notifications remain because the two chat messages share one group.
        assertEquals(3, manager.size())
        assertEquals("{\"groupId\":\"7\"}", shadowOf(manager.getNotification(7).contentIntent).savedIntent.getStringExtra("data"))
    }

    @Test
    fun notificationsCapsAndPermissionAnswerTheirCallbacks() {
        signIn()
        json(""""cmd":"Notifications_discoverCaps","callback":"d"""")
        // Under Robolectric, the capabilities are reported as full, enabled and granted.
        waitForJs("window.d(\"full\",\"enabled\",\"granted\")")
        json(""""cmd":"Notifications_askForPermission","callback":"a"""")
        waitForJs("window.a(\"granted\")")
    }

    @Test
    fun devicePushRegInfoAnswersWithPushToken() {
        signIn()
        json(""""cmd":"Notifications_getDevicePushRegInfo","callback":"r"""")
        // The expected devRegId is the token from the test's FirebaseInstanceId.
        val token = FirebaseInstanceId.getInstance().instanceId.result!!.token
        waitForJs("window.r({\"result\":\"success\",\"pushType\":\"androidfcm\",\"devRegId\":\"$token\"})")
    }

    @Test
    fun pushMessageInForegroundIsHandedToPage() {
        signIn()
        // The quotes in the title check escaping: they reach Notifications.notify as \" inside the
        // JSON, with newlines between the fields.
        val message = RemoteMessage(RemoteMessage.Notification("Hello \"all\"", "Body", null), mapOf("data" to """{"groupId":"3"}"""))
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onMessageReceived(message)
        waitForJs("Notifications.notify(0,{\"title\":\"Hello \\\"all\\\"\",\n\"msgContent\":\"Body\",\n\"data\":{\"groupId\":\"3\"}\n});")
    }

    @Test
    fun screenOffAndOnReachThePageThroughTheService() {
        signIn()
        // The service onCreate started is built from that same intent.
        val started = shadowOf(myApp).nextStartedService
        assertEquals(OSService::class.java.name, started.component!!.className)
        val service: Service = Robolectric.buildService(OSService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(OSServiceRunning)
        service.onStartCommand(null, 0, 2) // the system restarts a sticky service without an intent
        myApp!!.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        // The screen-off broadcast reaches the page only through this guarded call.
        waitForJs("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('off');")
        myApp!!.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        waitForJs("if (window.setDeviceScreenonOnOff) setDeviceScreenonOnOff('on');")
    }

    @Test
    fun phoneOutCallDialsOnlyWithPhoneIntegration() {
        signIn()
        // With the flag off nothing starts; with it on, the number is dialed as a tel: URI through
        // ACTION_DIAL.
        App.enablePhoneIntegration = false
        json(""""cmd":"PhoneOut_call","number":"5550100"""")
        assertNull(shadowOf(activity).nextStartedActivity)
        App.enablePhoneIntegration = true
        json(""""cmd":"PhoneOut_call","number":"5550100"""")
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:5550100", dial.dataString)
    }
}
