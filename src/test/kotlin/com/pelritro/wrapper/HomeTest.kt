/*
 * Drives the home screen with messages from the page and with app events. Each test checks which
 * screen WrapperActivity shows, which URL the webview loaded, and whether the stored user was
 * cleared. The tests cover the cookie, back and reload messages, reauthentication and logout,
 * disconnection and offline work, the home loading timeout, switching server, and critical errors.
 * Several tests wait many seconds for the app's own timers to fire.
 */
package com.pelritro.wrapper

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppHarness() {

    @Test
    fun pageKeepsCookieMovesToBackAndReloads() {
        signIn()
        // A "cookie:" message keeps the text after the prefix as the session cookie.
        page("cookie:abc")
        assertEquals("abc", webViewClient.sessionCookie)
        page("backAtHome")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
        val before = WrapperActivity.screen
        page("reload")
        waitFor("a new home page") { WrapperActivity.screen is ScreenHome && WrapperActivity.screen !== before }
        assertEquals(server.home(appStateMachine.devId!!, appStateMachine.authKey!!), shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun pageReauthenticateAsksPasswordAndLogoutClearsUser() {
        signIn()
        page("reauthenticate")
        waitForScreen<ScreenUserPassword>()
        type("ann", "secret1")
        click("Login")
        waitForScreen<ScreenHome>()
        page("logout")
        waitForScreen<ScreenAskEmail>()
        assertNull(storedUser())
    }

    @Test
    fun disconnectedPageGoesHomeAsSoonAsServerAnswers() {
        signIn()
        page("disconnected")
        waitFor("homeDisconnected") { appStateMachine.state == AppState.homeDisconnected }
        waitFor("home", 8) { appStateMachine.state == AppState.home }
    }

    @Test
    fun disconnectedPageWorksOfflineAfterTenSecondsThenServerBringsHomeBack() {
        signIn()
        appStateMachine.serverURL = "http://127.0.0.1:1/"
        page("disconnected")
        waitFor("ScreenWorkOffline", 13) { WrapperActivity.screen is ScreenWorkOffline }
        appStateMachine.serverURL = server.url
        waitForScreen<ScreenHome>()
    }

    @Test
    fun homeLoadingTimeoutOffersTryAgainAndRestart() {
        storeUser()
        launch()
        waitForScreen<ScreenHome>()
        waitFor("ScreenHomeLoadingError", 25) { WrapperActivity.screen is ScreenHomeLoadingError }
        click("Try Again")
        waitForScreen<ScreenHome>()
        page("pageLoaded")
        // Even after pageLoaded, raising homeLoadingTimeout directly shows the error screen again.
        appStateMachine.handleEvent(AppEvents.homeLoadingTimeout)
        waitForScreen<ScreenHomeLoadingError>()
        click("Restart App")
        waitForScreen<ScreenAskEmail>()
        assertNull(storedUser())
    }

    @Test
    fun noNetworkWorksOfflineWithTrackingStatusUntilNetworkReturns() {
        storeUser()
        // With no network at launch, a stored user goes to the offline screen, which shows the
        // scheduler's status text. The test sends the connectivity broadcast itself after
        // setNetwork.
        launch(network = false)
        waitForScreen<ScreenWorkOffline>()
        waitFor("tracking status") { shows(WorkingHoursLocationSchedulerState.trackingNotRequired.value) }
        setNetwork(true)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitForScreen<ScreenHome>()
    }

    @Test
    fun offlineSwitchServerLogsOut() {
        storeUser()
        launch(network = false)
        waitForScreen<ScreenWorkOffline>()
        // Tapping the offline banner asks "Switch server?". Accepting signs out to the email
        // screen and clears the stored user.
        click("You are offline")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(views(dialog.window!!.decorView).any { (it as? android.widget.TextView)?.text == "Switch server?" })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForScreen<ScreenAskEmail>()
        assertNull(storedUser())
    }

    @Test
    fun serverDownAtLaunchWorksOfflineUntilServerAnswers() {
        storeUser()
        // The stored server URL points at port 1, so the launch falls to offline work. Both the
        // stored URL and the live serverURL are then changed back.
        userInfo.saveServerURL("http://127.0.0.1:1/")
        launch()
        waitForScreen<ScreenWorkOffline>()
        userInfo.saveServerURL(server.url)
        appStateMachine.serverURL = server.url
        waitFor("ScreenHome", 10) { WrapperActivity.screen is ScreenHome }
    }

    @Test
    fun tappingLoginTitleLogsOut() {
        launch()
        waitForScreen<ScreenAskEmail>()
        type(server.url)
        click("Submit")
        waitForScreen<ScreenUserPassword>()
        (WrapperActivity.screen as ScreenUserPassword).title.performClick()
        waitForScreen<ScreenAskEmail>()
        assertNull(storedUser())
    }

    @Test
    fun criticalErrorShowsItsMessageAndClearsUser() {
        launch()
        storeUser()
        // The message is set before the event, and the critical error screen must show it.
        appStateMachine.sCriticalError = "Database is damaged"
        appStateMachine.handleEvent(AppEvents.criticalError)
        waitForScreen<ScreenCriticalError>()
        assertTrue(shows("Database is damaged"))
        assertNull(storedUser())
    }
}
