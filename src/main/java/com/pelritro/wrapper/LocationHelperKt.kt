@file:JvmName("LocationHelperKt")

package com.pelritro.wrapper

val REQUEST_CHECK_SETTINGS = 12121
