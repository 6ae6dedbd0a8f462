/*
 * Wraps Gson to turn any object into JSON text and to parse JSON text into an untyped map or
 * array.
 */
package com.pelritro.wrapper

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

object jsonHelper {

    public fun serialize(obj: Any) : String {

        return Gson().toJson(obj)
    }


    public fun parseMap(s : String) : Map<*,*> {

        return Gson().fromJson(s, LinkedTreeMap::class.java)

    }

    public fun parseArray(s : String) : Array<Any> {

        return Gson().fromJson(s, Array<Any>::class.java)

    }

}
