/*
 * These are the events passed to each screen's handleMessage, which ignores any values it does not
 * match.
 */
package com.pelritro.wrapper

enum class ScreenMessage {
    nwDown,
    serverDown,
    nwUp,
    contactSSO,
    unrecognizedEmail,
    contactingDTServer,
    wrongPassword,
    trackingStatusChanged
}
