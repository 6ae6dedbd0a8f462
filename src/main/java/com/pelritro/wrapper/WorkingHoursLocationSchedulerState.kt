/*
 * State constants whose string values repeat their names exactly, e.g. trackingIsOn maps to
 * "trackingIsOn".
 */
package com.pelritro.wrapper

enum class WorkingHoursLocationSchedulerState(val value:String) {
    start("start"),
    waitingToStart("waitingToStart"),
    trackingIsOn("trackingIsOn"),
    reschedule("reschedule"),
    trackingNotRequired("trackingNotRequired")
}
