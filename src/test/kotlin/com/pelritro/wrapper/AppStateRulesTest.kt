/*
 * Checks rules of the stored user info and the app state machine by calling their methods directly
 * and idling the looper, not by driving screens.
 */
package com.pelritro.wrapper

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStateRulesTest : AppHarness() {

    @Test
    fun userInfoKeepsOneRowAndKeyValuesUntilCleared() {
        userInfo.saveUserEmail("a@example.com")
        userInfo.saveDevId("d1")
        // Unset columns read back as empty strings, in storedUser's column order.
        assertEquals(listOf("a@example.com", "", "", "", "d1", ""), storedUser())
        userInfo.writeValue("k", "1")
        // A second write to the same key replaces the value.
        userInfo.writeValue("k", "2")
        assertEquals("2", userInfo.readValue("k"))
        assertNull(userInfo.readValue("other"))
        userInfo.clearUserInfo()
        assertNull(storedUser())
        appStateMachine.userEmail = "kept"
        // With no stored row, reading leaves the field already in the machine unchanged.
        userInfo.readUserInfo(appStateMachine)
        assertEquals("kept", appStateMachine.userEmail)
    }

    /**
     * Each case starts from cleared info in checkWorkOffline, then idles so that events posted by
     * readUserCredentials settle before the state is read.
     */
    private fun credentialsLeadTo(store: () -> Unit): AppState {
        appStateMachine.clearUserInfo()
        store()
        appStateMachine.state = AppState.checkWorkOffline
        appStateMachine.readUserCredentials()
        shadowOf(Looper.getMainLooper()).idle()
        return appStateMachine.state
    }

    @Test
    fun readUserCredentialsPicksTheStepByWhatIsStored() {
        launch()
        waitForScreen<ScreenAskEmail>()
        assertEquals(AppState.workOffline, credentialsLeadTo { userInfo.saveDevId("d"); userInfo.saveAuthKey("k") })
        // An auth key alone leads to askEmail and also clears the stored row.
        assertEquals(AppState.askEmail, credentialsLeadTo { userInfo.saveAuthKey("k") })
        assertNull(storedUser())
        assertEquals(AppState.askPassword, credentialsLeadTo { userInfo.saveServerURL(server.url) })
        // An email alone leaves the machine in checkWorkOffline, and the email screen stays up.
        assertEquals(AppState.checkWorkOffline, credentialsLeadTo { userInfo.saveUserEmail("a@example.com") })
        assertTrue(WrapperActivity.screen is ScreenAskEmail)
        assertEquals(AppState.askEmail, credentialsLeadTo { })
    }

    @Test
    fun serverDownFallsBackByStateAndMonitorsTheServer() {
        launch()
        waitForScreen<ScreenAskEmail>()
        appStateMachine.selfLoadingURL = server.url
        val fallbacks = linkedMapOf(
            AppState.askEmail to AppState.askEmail,
            AppState.contactSSO to AppState.askEmail,
            AppState.validatePassword to AppState.askPassword,
            AppState.validateAuthKey to AppState.workOffline,
            AppState.home to AppState.homeDisconnected)
        for ((state, fallback) in fallbacks) {
            appStateMachine.state = state
            // _handleEvent is called so that the fallback can be asserted right away.
            appStateMachine._handleEvent(AppEvents.serverDown)
            assertEquals(fallback, appStateMachine.state)
        }
        // The last case leaves homeDisconnected, and the server monitor's report brings the
        // machine back to home.
        waitFor("the monitor's report that the server is up") { appStateMachine.state == AppState.home }
        // The extra idling lets the other monitors finish before cancelAppTimers runs.
        repeat(100) { // the other monitors report too
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
