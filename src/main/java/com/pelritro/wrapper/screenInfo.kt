/*
 * Caches the display density once as an Int by truncating it, so 2.625 becomes 2.
 */
package com.pelritro.wrapper

object screenInfo {

    val density : Int

    init {
        val resources = myApp!!.resources
        val metrics = resources.displayMetrics
        density =  metrics.density.toInt()
    }

}
