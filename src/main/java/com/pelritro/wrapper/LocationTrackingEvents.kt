package com.pelritro.wrapper

enum class LocationTrackingEvents {
    notNeeded, // webApp has told it does not need location.
    neededContinuously, // using this to subscribe.
    neededOnce,
    notAuthorized, // the user denied location permission.
    tryAgain,
}
