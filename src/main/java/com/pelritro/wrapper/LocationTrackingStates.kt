package com.pelritro.wrapper

enum class LocationTrackingStates {
    start, // when webApp hasnt spoken yet
    checkAuthorization,
    needsPermission, // user did not let us read. need permission.
    trackLocation,
    readOnce,
}
