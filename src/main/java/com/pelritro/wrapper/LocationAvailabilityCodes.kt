package com.pelritro.wrapper

/**
 * What the page is told of a location read; value is the code the server exchanges.
 */
enum class LocationAvailabilityCodes(val value: Int) {
    AVAILABLE(ServerSideStatusCode.LocKnown.value),
    NO_PERMISSION(ServerSideStatusCode.NoPermission.value)
}
