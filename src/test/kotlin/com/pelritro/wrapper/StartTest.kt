/*
 * A launch with network and no stored user must show the email prompt and its Submit button.
 */
package com.pelritro.wrapper

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppHarness() {
    @Test
    fun launchWithNetworkAndNoStoredUserAsksForEmail() {
        launch()
        waitForScreen<ScreenAskEmail>()
        assertTrue(shows("Your registered email") && shows("Submit"))
    }
}
