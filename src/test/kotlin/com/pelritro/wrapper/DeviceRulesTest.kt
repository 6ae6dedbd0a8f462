package com.pelritro.wrapper

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket

class DeviceRulesTest : AppHarness() {

    /**
     * Each one-time read adds one (code, latitude) pair here through readOnce. Comparing the whole
     * list therefore also proves how many times the callback ran.
     */
    private val answers = ArrayList<Pair<LocationAvailabilityCodes, Double>>()
    private fun readOnce() = LocationSM.needLocationOneTime { code, lat, _, _ -> answers.add(code to lat) }

    @Test
    fun locationSMWithoutPermissionAnswers25UntilRetriedWithPermission() {
        // With no location permission, adding a continuous listener moves the machine to
        // needsPermission, not to tracking.
        LocationSM.needLocationContinuously("a") { _, _, _, _ -> }
        assertEquals(LocationTrackingStates.needsPermission, LocationSM.state)
        readOnce()
        assertEquals(LocationTrackingStates.needsPermission, LocationSM.state)
        // A one-time read without permission is answered with NO_PERMISSION and latitude 0.0, and
        // the state stays needsPermission.
        assertEquals(listOf(LocationAvailabilityCodes.NO_PERMISSION to 0.0), answers)
        grant(ACCESS_FINE_LOCATION)
        // The grant takes effect through the tryAgain event, which here moves the machine to
        // trackLocation.
        LocationSM.handleEvent(LocationTrackingEvents.tryAgain)
        assertEquals(LocationTrackingStates.trackLocation, LocationSM.state)
    }

    @Test
    fun locationSMTracksWhileAnyoneListensAndServesReadsFromTheLastFix() {
        grant(ACCESS_FINE_LOCATION)
        gps.simulateLocation(fix(4.5, 5.5))
        val tracked = ArrayList<Double>()
        LocationSM.needLocationContinuously("a") { _, _, _, _ -> }
        LocationSM.needLocationContinuously("b") { _, lat, _, _ -> tracked.add(lat) }
        // Tracking goes on while "b" still listens. The machine goes back to start only when "b"
        // is removed as well.
        LocationSM.removeNeedLocationContinuously("a")
        assertEquals(LocationTrackingStates.trackLocation, LocationSM.state)
        gps.simulateLocation(fix(6.5, 7.5))
        // Fixes arrive on another thread, so the test polls until 6.5 reaches "b". The one-time
        // read must then answer from that latest fix, not from the earlier 4.5.
        waitFor("the latest fix tracked") { 6.5 in tracked }
        readOnce()
        assertEquals(listOf(LocationAvailabilityCodes.AVAILABLE to 6.5), answers)
        LocationSM.removeNeedLocationContinuously("b")
        assertEquals(LocationTrackingStates.start, LocationSM.state)
    }

    @Test
    fun webViewMessagesReachOnlyTheirCommandsHandler() {
        val received = ArrayList<Map<String, Any?>>()
        webViewClient.webViewJSONCmdHandlers["rules_cmd"] = { received.add(it) }
        // Only the last message reaches the handler. A message with an unknown cmd, one with no
        // cmd, and one with a "log:" prefix are all kept from it. JSON numbers arrive as Double,
        // so n is 2.0.
        webViewClient.handleWebViewMsg("json:{\"cmd\":\"unknown_cmd\"}")
        webViewClient.handleWebViewMsg("json:{\"n\":1}")
        webViewClient.handleWebViewMsg("log:json:{\"cmd\":\"rules_cmd\"}")
        webViewClient.handleWebViewMsg("json:{\"cmd\":\"rules_cmd\",\"n\":2}")
        assertEquals(listOf(mapOf("cmd" to "rules_cmd", "n" to 2.0)), received)
    }

    @Test
    fun openFileTakesMimeTypeFromLastExtensionIgnoringCase() {
        // "Report.PDF" gives application/pdf despite the case, and "logs.tar.gz" is typed by gz
        // alone. "README", with no extension, and "data.unknown" both fall back to "application".
        // The type is read from the intent in EXTRA_INTENT of the started activity.
        val types = listOf("Report.PDF", "logs.tar.gz", "README", "data.unknown").map {
            fileUtils.openFile(File(it))
            shadowOf(myApp).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type
        }
        assertEquals(listOf("application/pdf", "application/x-gzip", "application", "application"), types)
    }

    @Test
    fun serverActionsQueueKeepsOrderAndSendsOneChainAtATime() {
        // q1 is queued while offline. q2 and q3 are acted on once the network is back. The count
        // stays at 2, and q3, whose flag is true, never reaches the server.
        appStateMachine.nwReachable = false
        appStateMachine.state = AppState.home
        fun url(n: Int) = server.url + "da/location?lat=q$n"
        ServerActions.act("location", url(1), false)
        appStateMachine.nwReachable = true
        ServerActions.act("location", url(2), false)
        ServerActions.act("location", url(3), true)
        assertEquals(2, userInfo.readURLActionsCount())
        // Two sends in a row must not start two chains: the server gets q1 and then q2, each once.
        // The sleep gives a duplicate time to arrive before the check.
        ServerActions.sendOfflineAction()
        ServerActions.sendOfflineAction()
        waitFor("the queue sent") { userInfo.readURLActionsCount() == 0 }
        Thread.sleep(200)
        assertEquals(listOf("q1", "q2"), server.locationReports.mapNotNull { it["lat"] }.filter { it.startsWith("q") })
    }

    @Test
    fun serverActionsQueueGoesOutInHomeAfterAChainEndedOutsideIt() {
        val port = ServerSocket(0).use { it.localPort } // nothing listens there yet: the link is cut
        appStateMachine.nwReachable = false
        appStateMachine.state = AppState.homeDisconnected
        ServerActions.act("location", "http://127.0.0.1:$port/da/location?lat=q1", false)
        // The first send, while offline, leaves the queue alone. The second send goes to the dead
        // port and fails, and q1 stays queued, as the later delivery shows.
        ServerActions.sendOfflineAction()
        appStateMachine.nwReachable = true
        ServerActions.sendOfflineAction()
        waitFor("the failed send's chain to end") { !ServerActions.sending }
        val received = ArrayList<String>()
        val link = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { received.add(it.requestURI.query); it.sendResponseHeaders(200, -1); it.close() }
            start()
        }
        // Only once a server listens on that port and the state is home does the next send deliver
        // q1, exactly once.
        appStateMachine.state = AppState.home
        ServerActions.sendOfflineAction()
        waitFor("the queue sent") { userInfo.readURLActionsCount() == 0 }
        link.stop(0)
        assertEquals(listOf("lat=q1"), received)
    }
}
