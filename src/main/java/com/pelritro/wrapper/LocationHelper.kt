/*
 * Wraps the fused location provider in one shared callback object that asks for fine location
 * permission, checks the device's location settings and passes each fix to LocationSM.
 * startTracking either asks for the permission, showing an explanation dialog first when the
 * platform wants one, or, once it is granted, seeds lastLocation from the provider's cached fix
 * and subscribes to updates after the settings check succeeds. checkOrGetAuthorization keeps its
 * callback until the activity reports the permission answer through onPermissionRequestResult.
 * Updates arrive on the main looper, and getLocation reads lastLocation without waiting.
 */
package com.pelritro.wrapper

import android.Manifest
import android.content.IntentSender
import android.content.pm.PackageManager
import android.location.Location
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityCompat.requestPermissions
import androidx.core.content.ContextCompat.checkSelfPermission
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task

/**
 * Request code given to startResolutionForResult, so the activity's result for the location
 * settings dialog comes back under this value.
 */
val REQUEST_CHECK_SETTINGS = 12121

/**
 * Because the object extends LocationCallback, the same instance is passed to both
 * requestLocationUpdates and removeLocationUpdates.
 */
object LocationHelper : LocationCallback() {
    /**
     * Request code for requestPermissions; callbackForPermReq is only answered when the matching
     * result is passed on to onPermissionRequestResult.
     */
    val MY_PERMISSIONS_REQUEST_ACCESS_LOCATION = 10001

    /**
     * Set by every permission check here; getLocation uses it to decide whether to query the
     * cached fix.
     */
    var havePermission = false
    /**
     * Most recent fix from the initial lookup, the update callbacks or getLocation; null until one
     * arrives.
     */
    var lastLocation : Location? = null
    /**
     * Non-null only between a granted startTracking and the next stopTracking.
     */
    var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Pending caller of checkOrGetAuthorization, held until the permission answer arrives and
     * cleared after one call.
     */
    var callbackForPermReq: ((Boolean) -> Unit)? = null

    fun startTracking() {
        log("LocationHelper: startTracking")
        var permissionCheck = checkSelfPermission(myApp!!.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the permission, no client or subscription is created: this branch only asks for
        // the permission and returns.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            log("LocationHelper: startTracking A")
            this.havePermission = false
            val ca = WrapperActivity.shared

            // With no activity to show the prompt from, the call does nothing more.
            if(ca != null) {
                log("LocationHelper: startTracking B")

                // When the platform asks for a rationale, the request is not sent directly; only
                // the dialog's button sends it.
                if(ActivityCompat.shouldShowRequestPermissionRationale(ca, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    val builder = AlertDialog.Builder(ca)
                        .setTitle("Permission Required")
                        .setMessage("Please allow permission to access location. It will be used only as per location tracking needs as per your compnay policy")
                        .setPositiveButton("I Understand"
                        ) { _, _ ->
                            run {
                                //if OK pressed we need to request permission again
                                requestPermissions(ca, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_ACCESS_LOCATION)
                            }
                        }
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    requestPermissions(ca, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_ACCESS_LOCATION)
                }
            }

        } else {
            log("LocationHelper: startTracking 1")
            this.havePermission = true
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(myApp!!.applicationContext)
            // The cached fix gives a location before the first update arrives; a null result is
            // stored but not forwarded.
            var lastLoc = fusedLocationClient?.lastLocation
            lastLoc?.addOnSuccessListener { location : Location? ->
                log("LocationHeloer: initial lastLocation : ${ fusedLocationClient?.lastLocation }")
                lastLocation = location
                if (location != null) {
                    // A failure in LocationSM for the initial fix is printed and swallowed so it
                    // does not escape the success listener.
                    try {
                        LocationSM.updateLocation(LocationAvailabilityCodes.AVAILABLE, location.latitude, location.longitude, location.accuracy.toDouble())
                    } catch(ex: Exception) {
                        print("Error while updating initial location...")
                        ex.printStackTrace()
                    }

                }
            }


            // Updates come every 10000 ms and never faster than 5000 ms, at high accuracy; the
            // same request drives both the settings check and the subscription.
            val locationRqst = LocationRequest.create().apply {
                interval = 10000
                fastestInterval = 5000
                priority = LocationRequest.PRIORITY_HIGH_ACCURACY
            }

            // Create a LocationSettingsRequest object using the location request.
            val builder: LocationSettingsRequest.Builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRqst)

            // Get an instance of the SettingsClient.
            val client: SettingsClient = LocationServices.getSettingsClient(myApp!!.applicationContext)
            // The subscription below starts only if this check succeeds; a failure never
            // subscribes.
            val task: Task<LocationSettingsResponse> = client.checkLocationSettings(builder.build())
            // ask if services are available and listen to user confirmation
            task.addOnSuccessListener { locationSettingsResponse ->
                log("TASK SUCCEEDED")
                // All location settings are satisfied. The client can initialize
                // location requests here.
                fusedLocationClient?.apply {
                    // Callbacks go to this object on the main thread.
                    requestLocationUpdates(locationRqst, LocationHelper, Looper.getMainLooper())
                }
                log("TASK SUCCEEDED 2")
            }
            // if settings are not satisfied, try to resolve them or fall back to needing permission
            task.addOnFailureListener { exception ->
                log("TASK FAILED")
                // A resolvable failure opens the system dialog that turns location on; the answer
                // goes to the activity under REQUEST_CHECK_SETTINGS, and nothing in this listener
                // subscribes afterwards.
                if (exception is ResolvableApiException) {
                    log("exception is ResolvableApiException")
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        exception.startResolutionForResult(WrapperActivity.shared!!, REQUEST_CHECK_SETTINGS)
                    } catch (sendEx: IntentSender.SendIntentException) {
                        log("error ${sendEx}")
                    }
                } else {
                    // else we should tell the user to allow location
                    log("exception is NOT? ResolvableApiException")
                    // A failure that cannot be resolved is handled the same way as a missing
                    // permission.
                    LocationSM.gotoState(LocationTrackingStates.needsPermission)
                }
            }
        }
    }

    fun stopTracking() {
        log("LocationHelper: stopTracking()")
        // Removing by this object cancels the subscription made in startTracking; with the client
        // cleared, a second stopTracking does nothing.
        fusedLocationClient?.removeLocationUpdates(this)
        fusedLocationClient = null
    }

    /**
     * Answers at once when the permission is already granted or no activity is available;
     * otherwise the callback waits for onPermissionRequestResult. Unlike startTracking, it never
     * touches the location provider.
     */
    fun checkOrGetAuthorization(callback: (Boolean) -> Unit) {
        log("LocationHeloer: checkOrGetAuthorization()")
        var permissionCheck = checkSelfPermission(myApp!!.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            log("LocationHelper: startTracking A")
            this.havePermission = false
            val ca = WrapperActivity.shared

            if(ca != null) {
                log("LocationHelper: startTracking B")

                if(ActivityCompat.shouldShowRequestPermissionRationale(ca, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    val builder = AlertDialog.Builder(ca)
                        .setTitle("Permission Required")
                        .setMessage("Please allow permission to access location. It will be used only as per location tracking needs as per your compnay policy")
                        .setPositiveButton("I Understand"
                        ) { _, _ ->
                            run {
                                //if OK pressed we need to request permission again
                                requestPermissions(ca, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_ACCESS_LOCATION)
                            }
                        }
                    val dialog = builder.create()
                    dialog.show()
                } else {
                    requestPermissions(ca, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), MY_PERMISSIONS_REQUEST_ACCESS_LOCATION)
                }
                // Stored after the request is sent; a second call made before the answer replaces
                // the earlier callback, which is then never called.
                callbackForPermReq = callback

            } else {
                callback(false)
            }
        } else {
            this.havePermission = true
            callback(true)
        }
    }

    fun onPermissionRequestResult(allowed: Boolean) {
        log("LocationHelper: onPermissionRequestResult ${allowed}")
        // Invoking and then clearing makes each stored callback run at most once; a denial also
        // sends notAuthorized to the state machine.
        callbackForPermReq?.invoke(allowed)
        callbackForPermReq = null
        if (!allowed) LocationSM.handleEvent(LocationTrackingEvents.notAuthorized)
    }

    /**
     * Never blocks: while nothing is known, the cached-fix lookup only fills lastLocation for a
     * later call, so the first call still returns the fallback.
     */
    fun getLocation() : LocationQuad {
        // no fix known yet: with the permission, the fused client's last location is the fix
        if (lastLocation == null && havePermission) {
            LocationServices.getFusedLocationProviderClient(myApp!!.applicationContext).lastLocation.addOnSuccessListener { lastLocation = it }
        }
        // Example: with no fix the result is NO_PERMISSION, 0.0, 0.0, -1.0, even when the
        // permission is granted but no fix has arrived yet.
        return lastLocation?.let { LocationQuad(LocationAvailabilityCodes.AVAILABLE, it.latitude, it.longitude, it.accuracy.toDouble()) }
            ?: LocationQuad(LocationAvailabilityCodes.NO_PERMISSION,0.0,0.0, -1.0)
    }

    // location update callbacks
    override fun onLocationResult(locationResult: LocationResult?) {
        log("LocationHelper: onLocationResult")
        locationResult?.also {
            // A batch may hold several fixes; each is forwarded in list order, so the last one
            // stays in lastLocation.
            for (location in it.locations) {
                log(msg="GOT LOCATION: ${locationResult}")
                lastLocation = location
                LocationSM.updateLocation(LocationAvailabilityCodes.AVAILABLE, location.latitude, location.longitude, location.accuracy.toDouble())
            }
        }
    }
    override fun onLocationAvailability(availability: LocationAvailability?) {
        log("LocationHelper: onLocationAvailability: ${availability}")
        val isAvailable = availability?.isLocationAvailable
        // A null availability and a false one are both treated as unavailable and lead to
        // needsPermission, the same state a failed settings check uses.
        if (isAvailable != true) {
            LocationSM.gotoState(LocationTrackingStates.needsPermission)
        }
    }

}
