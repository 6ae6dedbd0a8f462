@file:JvmName("AppKt")

package com.pelritro.wrapper

var myApp : App? = null
