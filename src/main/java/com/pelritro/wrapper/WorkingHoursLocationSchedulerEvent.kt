/*
 * Event constants, each carrying a string value identical to its constant name.
 */
package com.pelritro.wrapper

enum class WorkingHoursLocationSchedulerEvent(val value:String) {
    actOnSchedule("actOnSchedule"),
    startTimerFired("startTimerFired"),
    stopTimerFired("stopTimerFired")
}
