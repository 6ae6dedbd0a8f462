/*
 * Lists the app's states, from start through login and validation to home, error and offline.
 */
package com.pelritro.wrapper

enum class AppState {
    start,
    canStart,
    askEmail,
    contactSSO,
    askPassword,
    validatePassword,
    validateAuthKey,
    homeLoading,
    home,
    homeLoadingError,
    criticalError,
    checkWorkOffline,
    workOffline,
    homeDisconnected
}
