// Stand-in for Google Play services' fused location API (com.google.android.gms.location). Play
// services is a program on the device that no host here has, so this hands on to the platform
// LocationManager's GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun locationManager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

class FusedLocationProviderClient(context: Context) {
    private val manager = locationManager(context)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    val lastLocation: Task<Location?> get() = Task(manager.getLastKnownLocation(GPS_PROVIDER))

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) = callback.onLocationResult(LocationResult(listOf(location)))
            override fun onProviderEnabled(provider: String) = callback.onLocationAvailability(LocationAvailability(true))
            override fun onProviderDisabled(provider: String) = callback.onLocationAvailability(LocationAvailability(false))
        }
        removeLocationUpdates(callback)
        listeners[callback] = listener
        // Only fastestInterval reaches the GPS provider, as its minimum time. interval and
        // priority are ignored, unlike Play services, which uses them in the request.
        manager.requestLocationUpdates(GPS_PROVIDER, request.fastestInterval, 0f, listener, looper)
        return Task(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Task(null)
    }
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult?) {}
    open fun onLocationAvailability(availability: LocationAvailability?) {}
}

class LocationResult(val locations: List<Location>)

class LocationAvailability(val isLocationAvailable: Boolean)

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        fun create() = LocationRequest()
    }
}

class LocationSettingsRequest {
    class Builder {
        fun addLocationRequest(request: LocationRequest) = this
        fun build() = LocationSettingsRequest()
    }
}

class LocationSettingsResponse

/** Settings are satisfied when the GPS provider is on; otherwise the user can be sent to turn it on. */
class SettingsClient(context: Context) {
    private val manager = locationManager(context)

    /**
     * The request is ignored, and only whether the GPS provider is on is checked. Play services
     * checks the settings against the requests added to the builder.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
        if (manager.isProviderEnabled(GPS_PROVIDER)) Task(LocationSettingsResponse())
        else Task(null, ResolvableApiException())
}
