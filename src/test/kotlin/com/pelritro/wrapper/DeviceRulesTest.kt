package com.pelritro.wrapper

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class DeviceRulesTest : AppHarness() {

    private val answers = ArrayList<Pair<LocationAvailabilityCodes, Double>>()
    private fun readOnce() = LocationSM.needLocationOneTime { code, lat, _, _ -> answers.add(code to lat) }

    @Test
    fun locationSMWithoutPermissionAnswers25UntilRetriedWithPermission() {
        LocationSM.needLocationContinuously("a") { _, _, _, _ -> }
        assertEquals(LocationTrackingStates.needsPermission, LocationSM.state)
        readOnce()
        assertEquals(LocationTrackingStates.needsPermission, LocationSM.state)
        assertEquals(listOf(LocationAvailabilityCodes.NO_PERMISSION to 0.0), answers)
        grant(ACCESS_FINE_LOCATION)
        LocationSM.handleEvent(LocationTrackingEvents.tryAgain)
        assertEquals(LocationTrackingStates.trackLocation, LocationSM.state)
    }

    @Test
    fun locationSMTracksWhileAnyoneListensAndServesReadsFromTheLastFix() {
        grant(ACCESS_FINE_LOCATION)
        gps.simulateLocation(fix(4.5, 5.5))
        LocationSM.needLocationContinuously("a") { _, _, _, _ -> }
        LocationSM.needLocationContinuously("b") { _, _, _, _ -> }
        LocationSM.removeNeedLocationContinuously("a")
        assertEquals(LocationTrackingStates.trackLocation, LocationSM.state)
        readOnce()
        assertEquals(listOf(LocationAvailabilityCodes.AVAILABLE to 4.5), answers)
        LocationSM.removeNeedLocationContinuously("b")
        assertEquals(LocationTrackingStates.start, LocationSM.state)
    }

    @Test
    fun webViewMessagesReachOnlyTheirCommandsHandler() {
        val received = ArrayList<Map<String, Any?>>()
        webViewClient.webViewJSONCmdHandlers["rules_cmd"] = { received.add(it) }
        webViewClient.handleWebViewMsg("json:{\"cmd\":\"unknown_cmd\"}")
        webViewClient.handleWebViewMsg("json:{\"n\":1}")
        webViewClient.handleWebViewMsg("log:json:{\"cmd\":\"rules_cmd\"}")
        webViewClient.handleWebViewMsg("json:{\"cmd\":\"rules_cmd\",\"n\":2}")
        assertEquals(listOf(mapOf("cmd" to "rules_cmd", "n" to 2.0)), received)
    }

    @Test
    fun openFileTakesMimeTypeFromLastExtensionIgnoringCase() {
        val types = listOf("Report.PDF", "logs.tar.gz", "README", "data.unknown").map {
            fileUtils.openFile(File(it))
            shadowOf(myApp).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type
        }
        assertEquals(listOf("application/pdf", "application/x-gzip", "application", "application"), types)
    }

    @Test
    fun serverActionsQueueKeepsOrderAndSendsOneChainAtATime() {
        appStateMachine.nwReachable = false
        appStateMachine.state = AppState.home
        fun url(n: Int) = server.url + "da/location?lat=q$n"
        ServerActions.act("location", url(1), false)
        appStateMachine.nwReachable = true
        ServerActions.act("location", url(2), false)
        ServerActions.act("location", url(3), true)
        assertEquals(2, userInfo.readURLActionsCount())
        ServerActions.sendOfflineAction()
        ServerActions.sendOfflineAction()
        waitFor("the queue sent") { userInfo.readURLActionsCount() == 0 }
        Thread.sleep(200)
        assertEquals(listOf("q1", "q2"), server.locationReports.mapNotNull { it["lat"] }.filter { it.startsWith("q") })
    }
}
