package com.pelritro.wrapper

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.pelritro.standin.StandInServer
import com.pelritro.vibrance.MainActivity
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL

/** Launches the app against the server stand-in and plays the user and the page. */
@RunWith(RobolectricTestRunner::class)
abstract class AppHarness {
    companion object {
        val server by lazy { StandInServer() }
    }

    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before
    fun resetApp() {
        appStateMachine.ssoURL = server.url
        appStateMachine.state = AppState.start
        appStateMachine.clearUserInfo()
        appStateMachine.foregroundStatusCallbacks.clear()
        userInfo.db.execSQL("delete from SERVERACTIONS_TBL")
        userInfo.db.execSQL("delete from KEYVALUE_TBL")
        ServerActions.pendingActionsCount = 0
        ServerActions.sending = false
        WrapperActivity.screen = null
        WrapperActivity.shared = null
        webViewClient.sessionCookie = ""
    }

    fun setNetwork(up: Boolean) {
        val cm = myApp!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(if (!up) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    fun launch(network: Boolean = true): MainActivity {
        setNetwork(network)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    fun waitFor(what: String, seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("waited for $what; state ${appStateMachine.state}, screen ${WrapperActivity.screen}, shows ${texts()}")
    }

    inline fun <reified S : Screen> waitForScreen() = waitFor(S::class.java.simpleName) { WrapperActivity.screen is S }

    fun views(view: View = activity.window.decorView): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    fun texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

    fun shows(text: String) = texts().any { text in it }

    fun click(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }.performClick()

    val webView get() = (WrapperActivity.screen as ScreenHome).webView

    /** The page posts msg through the web view's "webview" interface. */
    fun page(msg: String) {
        val bridge = shadowOf(webView).getJavascriptInterface("webview")
        bridge.javaClass.getMethod("post", String::class.java).invoke(bridge, msg)
    }

    /** Keeps a user signed in at the stand-in as the app stores one, and returns its auth key. */
    fun storeUser(devId: String = "dev-1"): String {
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
        page("pageLoaded")
        waitFor("home") { appStateMachine.state == AppState.home }
    }

    fun type(vararg values: String) = views().filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
}
