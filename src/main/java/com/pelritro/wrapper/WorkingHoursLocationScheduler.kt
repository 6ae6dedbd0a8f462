/*
 * Keeps a continuous location need registered with LocationSM between the stored start and stop
 * times, and sends each fix the need delivers to the server through ServerActions. Page commands,
 * start() and timer callbacks all enter through handleEvent, which posts the work to the main
 * looper, so state and the single timer are only changed on that thread. The states go
 * trackingNotRequired when no schedule is stored, waitingToStart with a timer set for the next
 * start, and trackingIsOn with a timer set for the next stop. A stop passes through reschedule
 * back to waitingToStart, and every change of state is passed on to the current screen.
 */
package com.pelritro.wrapper

import com.pelritro.wrapper.WorkingHoursLocationSchedulerEvent.actOnSchedule
import com.pelritro.wrapper.WorkingHoursLocationSchedulerEvent.startTimerFired
import com.pelritro.wrapper.WorkingHoursLocationSchedulerEvent.stopTimerFired
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.reschedule
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.trackingIsOn
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.trackingNotRequired
import com.pelritro.wrapper.WorkingHoursLocationSchedulerState.waitingToStart
import java.util.Calendar
import java.util.Date
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Has the location tracked during the user's working hours ("HH:mm" start and stop, set by the
 * page and kept with userInfo) and each fix reported to the server, queued while offline.
 */
object WorkingHoursLocationScheduler {
    /**
     * Used both as the key of the need registered with LocationSM and as the timer thread's name,
     * so each removal matches the registration.
     */
    private const val KEY = "WorkingHoursLocationScheduler"
    private const val START_KEY = "WorkingHoursStart"
    private const val STOP_KEY = "WorkingHoursStop"

    /**
     * Only changeState writes it; trackingStatus exposes its value.
     */
    var state = WorkingHoursLocationSchedulerState.start
        private set
    val trackingStatus: String get() = state.value
    /**
     * At most one timer is pending, because schedule cancels the old one before making another.
     */
    private var timer: Timer? = null

    init {
        webViewClient.webViewJSONCmdHandlers["WorkingHoursLocationScheduler_setSchedule"] = this::setSchedule
    }

    /**
     * Both casts throw if the page leaves out start or stop or sends a non-string. The values are
     * written before the event so that actOnSchedule reads the new times.
     */
    private fun setSchedule(msg: Map<String, Any?>) {
        userInfo.writeValue(START_KEY, msg["start"] as String)
        userInfo.writeValue(STOP_KEY, msg["stop"] as String)
        handleEvent(actOnSchedule)
    }

    fun start() = handleEvent(actOnSchedule)

    fun handleEvent(event: WorkingHoursLocationSchedulerEvent) {
        // Posting moves timer-thread calls onto the main thread; the work runs after the caller
        // returns.
        mainLooper.post {
            when (event) {
                actOnSchedule -> actOnSchedule()
                // The state check drops a start timer that fired after the schedule had changed.
                startTimerFired -> if (state == waitingToStart) startTracking()
                stopTimerFired -> if (state == trackingIsOn) {
                    changeState(reschedule)
                    LocationSM.removeNeedLocationContinuously(KEY)
                    waitForStart()
                }
            }
        }
    }

    private fun actOnSchedule() {
        // Drops the running need first; startTracking registers it again if the current time is
        // still within the hours.
        if (state == trackingIsOn) LocationSM.removeNeedLocationContinuously(KEY)
        val start = userInfo.readValue(START_KEY)
        val stop = userInfo.readValue(STOP_KEY)
        if (start == null || stop == null) {
            timer?.cancel()
            changeState(trackingNotRequired)
        } else if (next(stop).before(next(start))) {
            startTracking()
        } else {
            waitForStart()
        }
    }

    private fun startTracking() {
        // The stop timer is set before the state changes, and the stored stop time must be
        // present.
        schedule(next(userInfo.readValue(STOP_KEY)!!), stopTimerFired)
        changeState(trackingIsOn)
        // Runs once per fix. A code other than AVAILABLE is reported as NoPermission, and the time
        // is sent in epoch milliseconds.
        LocationSM.needLocationContinuously(KEY) { code, lat, lng, accu ->
            val status = if (code == LocationAvailabilityCodes.AVAILABLE) ServerSideStatusCode.LocKnown else ServerSideStatusCode.NoPermission
            // serverURL must be set. ensureSlash keeps exactly one slash before "da/location".
            val url = ensureSlash(appStateMachine.serverURL!!) + "da/location?devId=${appStateMachine.devId}&authKey=${appStateMachine.authKey}" +
                "&status=${status.value}&lat=$lat&lng=$lng&accu=$accu&time=${System.currentTimeMillis()}"
            ServerActions.act("location", url, false)
        }
    }

    private fun waitForStart() {
        schedule(next(userInfo.readValue(START_KEY)!!), startTimerFired)
        changeState(waitingToStart)
    }

    private fun schedule(time: Date, event: WorkingHoursLocationSchedulerEvent) {
        timer?.cancel()
        // A daemon timer thread named KEY whose task only posts the event back through
        // handleEvent.
        timer = Timer(KEY, true).apply { schedule(time) { handleEvent(event) } }
    }

    /** The next time, after now, that the clock shows hhmm. */
    private fun next(hhmm: String): Date {
        // Needs at least two colon-separated numbers: "9:5" gives 09:05, any extra part is
        // ignored, and a non-number throws NumberFormatException.
        val (hours, minutes) = hhmm.split(":").map { it.trim().toInt() }
        val time = Calendar.getInstance()
        time.set(Calendar.HOUR_OF_DAY, hours)
        time.set(Calendar.MINUTE, minutes)
        time.set(Calendar.SECOND, 0)
        time.set(Calendar.MILLISECOND, 0)
        // Seconds and milliseconds are zeroed, so a time that is not after now moves to tomorrow.
        // At 10:00, "09:00" gives tomorrow at 09:00, so the result is always in the future.
        if (!time.after(Calendar.getInstance())) time.add(Calendar.DATE, 1)
        return time.time
    }

    private fun changeState(newState: WorkingHoursLocationSchedulerState) {
        state = newState
        // The screen is read when the post runs, not when the state changes.
        mainLooper.post { WrapperActivity.screen?.handleMessage(ScreenMessage.trackingStatusChanged) }
    }
}
