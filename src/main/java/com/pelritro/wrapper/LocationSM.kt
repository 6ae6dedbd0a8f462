/*
 * A singleton state machine decides when the device location is read once, tracked continuously or
 * blocked on permission, and fans each reading out to waiting callbacks. Callers register one-shot
 * callbacks or keyed continuous ones, and each registration raises an event. handleEvent routes
 * the event to the handler for the current state, and gotoState runs the exit and entry actions
 * through LocationHelper. Readings come back through updateLocation, which serves and clears the
 * one-shot callbacks, calls every continuous one, and queues notNeeded when no keyed listener
 * remains. The webview commands locRead, locStart, locEnd and locRetry map onto these calls.
 */
package com.pelritro.wrapper

object LocationSM {
    // callbacks waiting for a location
    var locationNeedsReadOnce = ArrayList<((LocationAvailabilityCodes, Double, Double, Double) -> Unit)>()
    /**
     * Keyed by a caller-chosen string, so a put with an existing key replaces the earlier callback
     * and each key holds at most one.
     */
    var locationNeedsContinuous = HashMap<String, ((LocationAvailabilityCodes, Double, Double, Double) -> Unit)>()

    // state
    var state = LocationTrackingStates.start

    /**
     * Kotlin runs this on first access to the object, so the four webview commands are registered
     * only once something has touched LocationSM.
     */
    init {
        log ("LocationSM: init")
        webViewClient.webViewJSONCmdHandlers["locRead"] = LocationSM::handleWebviewMsgLocRead
        webViewClient.webViewJSONCmdHandlers["locStart"] = LocationSM::handleWebviewMsgLocStart
        webViewClient.webViewJSONCmdHandlers["locEnd"] = LocationSM::handleWebviewMsgLocEnd
        webViewClient.webViewJSONCmdHandlers["locRetry"] = LocationSM::handleWebviewMsgLocRetry
    }

    fun needLocationOneTime(callback: (LocationAvailabilityCodes, Double, Double, Double) -> Unit) {
        log("LocationSM: needLocationOneTime")

        // Duplicates are kept, so the same callback added twice is called twice on the next
        // reading.
        locationNeedsReadOnce.add(callback)

        handleEvent(LocationTrackingEvents.neededOnce)
    }

    fun needLocationContinuously(key: String, callback: (LocationAvailabilityCodes, Double, Double, Double) -> Unit) {
        log("LocationSM: needLocationContinuously for $key")

        locationNeedsContinuous.put(key, callback)

        handleEvent(LocationTrackingEvents.neededContinuously)
    }

    fun removeNeedLocationContinuously(key: String) {
        log("LocationSM: removeNeedLocationContinuously for $key")

        // Removing an unknown key changes nothing, but the size check below can still send
        // notNeeded.
        locationNeedsContinuous.remove(key)

        // if no one is listening anymore, stop tracking
        if (locationNeedsContinuous.size == 0) {
            handleEvent(LocationTrackingEvents.notNeeded)
        }
    }

    /**
     * A null accuracy reaches callbacks as -1.0.
     */
    fun updateLocation(code: LocationAvailabilityCodes, lat: Double, lng: Double, accu: Double?) {
        // read-once callbacks first, then the continuous ones
        for (callback in locationNeedsReadOnce) {
             callback(code, lat, lng, accu ?: -1.0)
        }
        // one-time requests are served now
        locationNeedsReadOnce.clear()

        // Iterates a snapshot, so a callback can remove its own key, as the locStart callback
        // does, during the loop.
        for (callback in locationNeedsContinuous.entries.toList()) {
            callback.value(code, lat, lng, accu ?: -1.0)
        }

        // if no one is listening anymore, stop tracking
        if (locationNeedsContinuous.size == 0) {
            // Posted rather than called directly because updateLocation runs inside gotoState. For
            // example, in readOnce with no keyed listeners, the callbacks run first, and the
            // queued notNeeded then moves readOnce to start.
            mainLooper.post {
                handleEvent(LocationTrackingEvents.notNeeded)
            }
        }
    }

    // dispatch the event to the handler of the current state
    fun handleEvent(event: LocationTrackingEvents) {
        log("LocationSM: handleEvent $event in state $state")

        when (state) {
            LocationTrackingStates.start -> handleEventInStart(event)
            LocationTrackingStates.checkAuthorization -> handleEventInAuthorization(event)
            LocationTrackingStates.needsPermission -> handleEventInNeedsPermission(event)
            LocationTrackingStates.trackLocation -> handleEventInTrackLocation(event)
            LocationTrackingStates.readOnce -> handleEventInReadOnce(event)
        }
    }

    /**
     * Both need-events go to checkAuthorization, which later chooses between readOnce and
     * trackLocation.
     */
    fun handleEventInStart(event: LocationTrackingEvents) {
        when (event) {
            LocationTrackingEvents.notNeeded -> nop()
            LocationTrackingEvents.neededContinuously -> gotoState(LocationTrackingStates.checkAuthorization)
            LocationTrackingEvents.neededOnce -> gotoState(LocationTrackingStates.checkAuthorization)
            LocationTrackingEvents.notAuthorized -> nop()
            LocationTrackingEvents.tryAgain -> nop()
        }
    }

    fun handleEventInAuthorization(event: LocationTrackingEvents) {
        when (event) {
            LocationTrackingEvents.notNeeded -> gotoState(LocationTrackingStates.start)
            LocationTrackingEvents.neededContinuously -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.neededOnce -> gotoState(LocationTrackingStates.readOnce)
            LocationTrackingEvents.notAuthorized -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain -> nop()
        }
    }

    /**
     * Re-entering needsPermission still runs the notify block in gotoState, so each new request
     * gets NO_PERMISSION at once. Only tryAgain reopens authorization.
     */
    fun handleEventInNeedsPermission(event: LocationTrackingEvents) {
        when (event) {
            LocationTrackingEvents.notNeeded -> gotoState(LocationTrackingStates.start)
            LocationTrackingEvents.neededContinuously -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.neededOnce -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.notAuthorized -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    /**
     * A one-shot request while tracking stays here and is served by the next AVAILABLE reading.
     */
    fun handleEventInTrackLocation(event: LocationTrackingEvents) {
        when (event) {
            LocationTrackingEvents.notNeeded -> gotoState(LocationTrackingStates.start)
            LocationTrackingEvents.neededContinuously -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.neededOnce -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.notAuthorized -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    fun handleEventInReadOnce(event: LocationTrackingEvents) {
        when (event) {
            LocationTrackingEvents.notNeeded -> gotoState(LocationTrackingStates.start)
            // A continuous request upgrades a pending single read to tracking.
            LocationTrackingEvents.neededContinuously -> gotoState(LocationTrackingStates.trackLocation)
            LocationTrackingEvents.neededOnce -> gotoState(LocationTrackingStates.readOnce)
            LocationTrackingEvents.notAuthorized -> gotoState(LocationTrackingStates.needsPermission)
            LocationTrackingEvents.tryAgain -> gotoState(LocationTrackingStates.checkAuthorization)
        }
    }

    /**
     * When newState equals state, the exit and entry actions are skipped, but the notify block at
     * the end still runs.
     */
    fun gotoState(newState: LocationTrackingStates) {
        log("LocationSM: goto state $state -> $newState")

        // switch, if not yet there
        if (state != newState) {
            // we were there, so clean up before going elsewhere
            when (state) {
                // trackLocation is the only state with an exit action.
                LocationTrackingStates.trackLocation -> LocationHelper.stopTracking()
                else -> {}
            }
            state = newState
            // we arrived, so get business done
            when (state) {
                LocationTrackingStates.checkAuthorization -> LocationHelper.checkOrGetAuthorization {
                    if (it) {
                        // Continuous wins whenever any keyed listener exists. For example, one
                        // locStart plus one locRead leads to trackLocation, and the one-shot
                        // callback is served from there.
                        handleEvent(if (locationNeedsContinuous.size > 0) LocationTrackingEvents.neededContinuously else LocationTrackingEvents.neededOnce)
                    }
                    else {
                        handleEvent(LocationTrackingEvents.notAuthorized)
                    }
                }
                LocationTrackingStates.trackLocation -> LocationHelper.startTracking()
                LocationTrackingStates.readOnce -> {
                    // The entry read clears the one-shot list, so the size check in the notify
                    // block below skips a second read.
                    LocationHelper.getLocation().also {
                        updateLocation(it.code, it.lat, it.lng, it.accu)
                    }
                }
                else -> {}
            }
        }

        // notify listeners for the state we are in now
        when (state) {
            LocationTrackingStates.trackLocation -> LocationHelper.getLocation().also {
                // Non-AVAILABLE codes are not forwarded here, so listeners wait for tracking
                // updates.
                if (it.code == LocationAvailabilityCodes.AVAILABLE) {
                    updateLocation(it.code, it.lat, it.lng, it.accu)
                }
            }
            LocationTrackingStates.needsPermission -> {
                // Coordinates are zero, so listeners must go by the code, not by lat and lng.
                updateLocation (LocationAvailabilityCodes.NO_PERMISSION, 0.0, 0.0, -1.0)
            }
            LocationTrackingStates.readOnce -> if (locationNeedsReadOnce.size > 0) LocationHelper.getLocation().also {
                updateLocation(it.code, it.lat, it.lng, it.accu)
            }
            else -> {}
        }
    }

    fun handleWebviewMsgLocRead(msg: Map<String, Any?>) {
        log("LocationSM: LOCREAD")

        // These casts throw if a key is missing or not a string.
        val help = msg["help"] as String
        val callback = msg["callback"] as String

        // The callback name is placed into window.<callback>(code,lat,lng,accu), and the call is
        // dropped if the current screen is not ScreenHome.
        needLocationOneTime { locationCode, lat, lng, accu ->
            (WrapperActivity.screen as? ScreenHome)?.webView?.eval("window.$callback(${locationCode.value},$lat,$lng,$accu)")
        }
    }

    fun handleWebviewMsgLocStart(msg: Map<String, Any?>) {
        log("LocationSM: LOCSTART")

        val help = msg["help"] as String
        val callback = msg["callback"] as String
        val key = msg["key"] as String

        needLocationContinuously(key) { locationCode, lat, lng, accu ->
            log("LOCSTART callback with $locationCode $lat $lng")
            (WrapperActivity.screen as? ScreenHome).let {
                if (it != null) {
                    val cmd = "window.$callback(${locationCode.value},$lat,$lng,$accu)"
                    print("JS cmd -> $cmd")
                    it.webView.eval(cmd)
                }
                else {
                    // When no ScreenHome is showing, the listener unregisters itself. This works
                    // mid-loop because updateLocation iterates a copy.
                    removeNeedLocationContinuously(key)
                }
            }
        }
    }

    fun handleWebviewMsgLocEnd(msg: Map<String, Any?>) {
        log("LocationSM: LOCEND")

        val key = msg["key"] as String

        removeNeedLocationContinuously(key)
    }

    fun handleWebviewMsgLocRetry(msg: Map<String, Any?>) {
        log("LocationSM: LOCRETRY")

        // Posted to mainLooper, so tryAgain is handled after this message handler returns rather
        // than inside it.
        mainLooper.post {
            handleEvent(LocationTrackingEvents.tryAgain)
        }
    }
}
