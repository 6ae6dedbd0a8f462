package com.pelritro.wrapper

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SignInTest : AppHarness() {

    @Test
    fun knownEmailLeadsToLoginScreenOfItsDepartment() {
        launch()
        waitForScreen<ScreenAskEmail>()
        type("Ann@Example.com ")
        click("Submit")
        waitForScreen<ScreenUserPassword>()
        val screen = WrapperActivity.screen as ScreenUserPassword
        assertEquals("Field Sales", screen.title.text.toString())
        assertEquals("ann", screen.uname.text.toString())
    }

    @Test
    fun emptyOrUnknownEmailStaysOnEmailScreen() {
        launch()
        waitForScreen<ScreenAskEmail>()
        click("Submit")
        // An empty email is checked once the main looper is idle: the state stays askEmail and no
        // email is kept.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(AppState.askEmail, appStateMachine.state)
        assertNull(appStateMachine.userEmail)
        type("nobody@example.com")
        click("Submit")
        waitFor("Unrecognized email") { shows("Unrecognized email") }
        assertEquals(AppState.askEmail, appStateMachine.state)
    }

    /** From the email screen to the login screen of the server at url. */
    private fun typeServerUrl(url: String) {
        launch()
        waitForScreen<ScreenAskEmail>()
        type(url)
        click("Submit")
        waitForScreen<ScreenUserPassword>()
    }

    @Test
    fun typedServerUrlLeadsToLoginScreenTitledWithIt() {
        typeServerUrl(server.url)
        // A URL typed at the email prompt titles the login screen with itself.
        assertEquals(server.url, (WrapperActivity.screen as ScreenUserPassword).title.text.toString())
    }

    @Test
    fun loginLoadsHomePageAndStoresDevice() {
        signIn()
        // In the stored user list, indices 4 and 5 hold the device id and auth key, and 0, 1 and 3
        // hold the email, server URL and login id.
        val (devId, authKey) = storedUser()!!.subList(4, 6)
        assertEquals(server.home(devId, authKey), shadowOf(webView).lastLoadedUrl)
        assertEquals(listOf("ann@example.com", server.url, "ann"), storedUser()!!.let { listOf(it[0], it[1], it[3]) })
    }

    @Test
    fun wrongPasswordOrEmptyFieldDoesNotSignIn() {
        typeServerUrl(server.url)
        val screen = WrapperActivity.screen as ScreenUserPassword
        type("ann", "")
        click("Login")
        // An empty password moves focus to the password field and leaves the state at askPassword.
        assertTrue(screen.pwd.hasFocus())
        assertEquals(AppState.askPassword, appStateMachine.state)
        type("ann", "wrong")
        click("Login")
        waitFor("Incorrect Password") { shows("Incorrect Password") }
        assertEquals(AppState.askPassword, appStateMachine.state)
    }

    @Test
    fun networkLostDuringLoginLeavesTheLoginScreenUsable() {
        val port = java.net.ServerSocket(0).use { it.localPort } // nothing answers there
        typeServerUrl("http://127.0.0.1:$port/")
        // A free port with nothing listening, together with nwReachable false, must give "Network
        // Down" and keep the login screen.
        appStateMachine.nwReachable = false
        type("ann", "secret1")
        click("Login")
        waitFor("Network Down") { shows("Network Down") }
        assertEquals(AppState.askPassword, appStateMachine.state)
    }

    @Test
    fun relaunchWithStoredUserAuthenticatesAndGoesHome() {
        val key = storeUser()
        launch()
        waitFor("Authenticating...") { shows("Authenticating...") || WrapperActivity.screen is ScreenHome }
        waitForScreen<ScreenHome>()
        assertEquals(server.home("dev-1", key), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun relaunchWithRefusedKeyAsksPasswordAndUnknownDeviceAsksEmail() {
        storeUser()
        userInfo.saveAuthKey("stale")
        launch()
        waitForScreen<ScreenUserPassword>()
        userInfo.saveAuthKey("stale")
        userInfo.saveDevId("unknown-device")
        appStateMachine.handleEvent(AppEvents.reload)
        waitForScreen<ScreenAskEmail>()
        assertNull(storedUser())
    }
}
