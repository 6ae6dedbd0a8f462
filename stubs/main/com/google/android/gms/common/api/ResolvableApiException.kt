// Stand-in for Google Play services' ResolvableApiException (com.google.android.gms.common.api):
// a failed check that the user can resolve; here, by turning the location on in the settings screen.
package com.google.android.gms.common.api

import android.app.Activity
import android.content.Intent
import android.provider.Settings

class ResolvableApiException : Exception("Location is off") {

    fun startResolutionForResult(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode)
    }
}
