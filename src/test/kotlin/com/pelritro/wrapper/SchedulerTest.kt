package com.pelritro.wrapper

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.trackingIsOn
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.trackingNotRequired
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.waitingToStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date

class SchedulerTest : AppHarness() {

    private fun setSchedule(startInMinutes: Int, stopInMinutes: Int) {
        // Times are local HH:mm offsets from now. For example, setSchedule(-60, 60) at 14:30 sends
        // start 13:30 and stop 15:30, which puts now inside the hours.
        fun clock(minutes: Int) = SimpleDateFormat("HH:mm").format(Date(System.currentTimeMillis() + minutes * 60_000L))
        json(""""cmd":"WorkingHoursLocationScheduler_setSchedule","start":"${clock(startInMinutes)}","stop":"${clock(stopInMinutes)}"""")
    }

    /**
     * The state's text labels the wait.
     */
    private fun waitForState(state: WorkingHoursLocationSchedulerState) = waitFor(state.value) { WorkingHoursLocationScheduler.state == state }

    /**
     * Signs in, grants fine location and sets hours around now, so the scheduler must reach
     * trackingIsOn.
     */
    private fun trackNow() {
        signIn()
        grant(ACCESS_FINE_LOCATION)
        setSchedule(-60, 60)
        waitForState(trackingIsOn)
    }

    @Test
    fun hoursAroundNowTrackAndReportEachFix() {
        trackNow()
        gps.simulateLocation(fix(45.5, 9.25))
        waitFor("the report") { server.locationReports.any { it["lat"] == "45.5" } }
        val report = server.locationReports.last { it["lat"] == "45.5" }
        assertEquals(listOf("0", "9.25", appStateMachine.devId, appStateMachine.authKey),
            listOf(report["status"], report["lng"], report["devId"], report["authKey"]))
    }

    @Test
    fun hoursLaterWaitForStartAndNoHoursNeedNoTracking() {
        signIn()
        // Right after sign-in, with no schedule sent, the state is trackingNotRequired.
        waitForState(trackingNotRequired)
        setSchedule(60, 120)
        waitForState(waitingToStart)
        // Firing startTimerFired by hand starts tracking even though the hours begin an hour from
        // now.
        WorkingHoursLocationScheduler.handleEvent(WorkingHoursLocationSchedulerEvent.startTimerFired)
        waitForState(trackingIsOn)
    }

    @Test
    fun stopTimerEndsUpdatesAndWaitsForNextStart() {
        trackNow()
        WorkingHoursLocationScheduler.handleEvent(WorkingHoursLocationSchedulerEvent.stopTimerFired)
        waitForState(waitingToStart)
        // After the stop timer no listener remains on the GPS provider, so updates have ended.
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun reportsWhileOfflineAreQueuedAndSentInOrderWhenHomeIsReached() {
        trackNow()
        setNetwork(false)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        waitFor("no network") { !appStateMachine.nwReachable }
        gps.simulateLocation(fix(10.5, 1.0))
        gps.simulateLocation(fix(11.5, 1.0))
        // While offline each fix is queued instead of sent, so two fixes make two entries.
        waitFor("two queued reports") { userInfo.readURLActionsCount() == 2 }
        setNetwork(true)
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        val before = WrapperActivity.screen
        page("reload")
        // The queue goes out only after the page reloads and reports pageLoaded. distinct() lets a
        // report arrive more than once, but the order must hold.
        waitFor("the home page again") { WrapperActivity.screen is ScreenHome && WrapperActivity.screen !== before }
        page("pageLoaded")
        waitFor("the queue sent") { userInfo.readURLActionsCount() == 0 }
        assertEquals(listOf("10.5", "11.5"), server.locationReports.mapNotNull { it["lat"] }.filter { it == "10.5" || it == "11.5" }.distinct())
    }
}
