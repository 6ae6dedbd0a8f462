/*
 * Base for the Robolectric tests. Before each test it resets the shared singletons, database
 * tables and flags so that state from one test does not carry into the next, and after each test
 * it stops leftover Timer threads. The helpers launch MainActivity, poll the main looper until a
 * condition holds, find views by their text, and play the page by calling post on the web view's
 * "webview" interface with strings such as "json:{...}". The usual order is launch or signIn, then
 * page or json, then waitFor or waitForJs.
 */
package com.pelritro.wrapper

import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import com.pelritro.standin.StandInServer
import com.pelritro.vibrance.MainActivity
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL
import java.time.Duration

/** Launches the app against the server stand-in and plays the user and the page. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    companion object {
        /**
         * Created lazily once per JVM and shared by every test of every subclass.
         */
        val server by lazy { StandInServer() }
    }

    lateinit var controller: ActivityController<MainActivity>
    /**
     * Valid only after launch.
     */
    val activity: MainActivity get() = controller.get()

    @Before
    fun resetApp() {
        appStateMachine.ssoURL = server.url
        appStateMachine.state = AppState.start
        appStateMachine.clearUserInfo()
        appStateMachine.foregroundStatusCallbacks.clear()
        // Empties both tables but keeps them.
        userInfo.db.execSQL("delete from SERVERACTIONS_TBL")
        userInfo.db.execSQL("delete from KEYVALUE_TBL")
        ServerActions.pendingActionsCount = 0
        ServerActions.sending = false
        // Without this, the showScreen type checks and eval would see the previous test's screen
        // and activity.
        WrapperActivity.screen = null
        WrapperActivity.shared = null
        webViewClient.sessionCookie = ""
        LocationSM.state = LocationTrackingStates.start
        LocationSM.locationNeedsReadOnce.clear()
        LocationSM.locationNeedsContinuous.clear()
        LocationHelper.lastLocation = null
        App.enablePhoneIntegration = true
        // FileProvider keeps the roots of the first test's folders; each test has new ones
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The app's java.util.Timers outlive a test (a home-loading timeout would land in the next): cancel them. */
    @After
    fun cancelAppTimers() {
        // Names of the app's named timers; the "Timer-" prefix also catches unnamed
        // java.util.Timer threads.
        val names = setOf("MonitorServer", "MonitorHomeLoadingSuccessful", "SendSavedServerAction", "LOGOUT", "WorkingHoursLocationScheduler")
        for (thread in Thread.getAllStackTraces().keys.filter { it.javaClass.name == "java.util.TimerThread" && (it.name in names || it.name.startsWith("Timer-")) }) {
            val queue = thread.javaClass.getDeclaredField("queue").apply { isAccessible = true }.get(thread)
            // Holds the queue's lock while it closes scheduling and clears the queue, then
            // notifies, so the waiting thread wakes to an empty queue and leaves its loop.
            synchronized(queue) {
                thread.javaClass.getDeclaredField("newTasksMayBeScheduled").apply { isAccessible = true }.setBoolean(thread, false)
                queue.javaClass.getDeclaredMethod("clear").apply { isAccessible = true }.invoke(queue)
                (queue as Object).notify()
            }
        }
    }

    fun setNetwork(up: Boolean) {
        val cm = myApp!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network makes the app's networkChanged report the network as down.
        shadowOf(cm).setActiveNetworkInfo(if (!up) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    fun launch(network: Boolean = true): MainActivity {
        setNetwork(network)
        // setup runs create through resume, so onCreate reads the network set just before.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        // Wall-clock deadline. Each round runs the main looper's tasks before it checks the
        // condition, and the sleep lets other threads progress. The failure message gives the
        // state, screen and texts.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("waited for $what; state ${appStateMachine.state}, screen ${WrapperActivity.screen}, shows ${texts()}")
    }

    /**
     * Reified so the class gives both the message and the type check.
     */
    inline fun <reified S : Screen> waitForScreen() = waitFor(S::class.java.simpleName) { WrapperActivity.screen is S }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun shows(text: String) = texts().any { text in it }

    /**
     * The text must match exactly; first throws if no view matches.
     */
    fun click(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    /**
     * The cast throws unless the home screen is showing.
     */
    val webView get() = (WrapperActivity.screen as ScreenHome).webView

    /** The page posts msg through the web view's "webview" interface. */
    fun page(msg: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("webview")
        // Called by reflection through the bridge's public post(String) method.
        bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, msg)
    }

    /**
     * For example, json(""""cmd":"locRead"""") posts json:{"cmd":"locRead"}.
     */
    fun json(fields: String) = page("json:{$fields}")

    /**
     * Only the last evaluated script counts, so a script replaced by a later one before the poll
     * is never matched.
     */
    fun waitForJs(js: String) = waitFor(js) { shadowOf(webView).lastEvaluatedJavascript == js }

    /** Plays the page's taking of the session cookie that the home page sets. */
    fun takeSessionCookie() {
        // Needs devId and authKey from a sign-in. The value of DTSESS is cut from the home page's
        // Set-Cookie header and handed over after "cookie:".
        val home = URL(server.home(appStateMachine.devId!!, appStateMachine.authKey!!)).openConnection()
        page("cookie:" + home.getHeaderField("Set-Cookie").substringAfter("DTSESS=").substringBefore(";"))
    }

    fun grant(vararg permissions: String) = shadowOf(myApp).grantPermissions(*permissions)

    /** The user answers the app's last permission request. */
    fun answerPermissionRequest(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Takes the entries the request left on both shadow queues, so that later reads see only
        // what the app starts next.
        shadowOf(activity).nextStartedActivityForResult // the system's permission dialog
        shadowOf(activity).nextStartedActivity
        // Granted before the result is delivered, so the app's own permission checks agree with
        // the answer.
        if (granted) grant(*request.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
    }

    val gps get() = shadowOf(myApp!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

    /** A GPS fix, taken ten seconds after the one before, so that no update interval holds it back. */
    fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // The clock is advanced before elapsedRealtimeNanos is read, so each fix lies ten seconds
        // past the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        latitude = lat
        longitude = lng
        accuracy = 5f
        time = System.currentTimeMillis()
    }

    /** Keeps a user signed in at the stand-in as the app stores one, and returns its auth key. */
    fun storeUser(devId: String = "dev-1"): String {
        // The key is the text between the first two quotes of the reply: a reply of "abc" gives
        // abc.
        val key = URL(server.url + "da/authUserEmbedMode?uname=ann&pwd=secret1&devId=$devId").readText().split("\"")[1]
        userInfo.saveServerURL(server.url)
        userInfo.saveDevId(devId)
        userInfo.saveAuthKey(key)
        return key
    }

    /** The stored user's row (email, server, department, login id, devId, authKey), or null. */
    fun storedUser(): List<String>? = userInfo.db.rawQuery("select * from USERINFO_TBL", null).use { c ->
        if (c.moveToFirst()) (0 until c.columnCount).map { c.getString(it) } else null
    }

    /** Signs in as a user would, from the email screen to the loaded home page. */
    fun signIn() {
        launch()
        waitForScreen<ScreenAskEmail>()
        type("ann@example.com")
        click("Submit")
        waitForScreen<ScreenUserPassword>()
        type("ann", "secret1")
        click("Login")
        waitForScreen<ScreenHome>()
        // Plays the page's load event, after which the machine moves to home.
        page("pageLoaded")
        waitFor("home") { appStateMachine.state == AppState.home }
    }

    /**
     * zip stops at the shorter list, so values fill the EditTexts in view order and any extras on
     * either side are ignored.
     */
    fun type(vararg values: String) = views().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
}
