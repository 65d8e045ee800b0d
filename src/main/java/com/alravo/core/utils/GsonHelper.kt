/*
 * Holds one shared Gson and two decode helpers: fromJson turns any parse failure into null, while
 * fromJsonArray decodes element by element and lets a failure on any element propagate.
 */
package com.alravo.core.utils

import com.google.gson.Gson
import com.google.gson.JsonArray

internal object GsonHelper {
    @JvmField
    val gson: Gson = Gson()

    fun <T> fromJson(json: String?, clz: Class<T>): T? {
        return try {
            gson.fromJson<T>(json, clz)
        } catch (ignored: Exception) {
            null
        }
    }

    fun <T> fromJsonArray(jsonArray: JsonArray, clz: Class<T>): List<T> {
        val arrays: MutableList<T> = ArrayList()
        for (jsonObject in jsonArray) {
            arrays.add(gson.fromJson(jsonObject, clz))
        }
        return arrays
    }
}
