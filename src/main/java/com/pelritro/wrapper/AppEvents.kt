/*
 * Lists the app's event constants. By name, they cover network changes, login and server
 * validation results, page loading, logout, reload, critical errors and timeouts.
 */
package com.pelritro.wrapper

enum class AppEvents {
    nwDown,
    nwUp,
    userAuthKeyAvailable ,
    serverURLAvailable,
    userEmailAvailable,
    noUserInfoAvailable,
    serverURLSubmitted,
    emailSubmitted,
    gotServerURLFromSSO,
    lookupFailed,
    userSubmittedPassword,
    passwordOKByServer,
    wrongPasswordFromServer,
    authKeyValidatedByServer,
    devIdNotValidatedBySever,
    authKeyNotValidatedByServer,
    webpageLoaded,
    logout,
    criticalError,
    serverDown,
    reload,
    homeLoadingTimeout,
    disconnectTimeout
}
