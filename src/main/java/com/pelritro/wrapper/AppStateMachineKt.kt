@file:JvmName("AppStateMachineKt")

package com.pelritro.wrapper

val nil = null
