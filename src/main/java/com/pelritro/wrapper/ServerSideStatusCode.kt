/*
 * Maps location-related statuses to fixed integer codes.
 */
package com.pelritro.wrapper

enum class ServerSideStatusCode constructor(val value: Int) {
	LocKnown(0)
	, AppNotRunning(10)
	, GPSNotEnabled(20)
	, NoPermission(25)
	, GPSNotAvailable(30)
	, Unknown(1000)
}
