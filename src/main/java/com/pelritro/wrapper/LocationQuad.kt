/*
 * Immutable location snapshot: availability code, latitude, longitude and accuracy in meters.
 */
package com.pelritro.wrapper

data class LocationQuad(val code: LocationAvailabilityCodes, val lat: Double, val lng: Double, val accu: Double) {

}
