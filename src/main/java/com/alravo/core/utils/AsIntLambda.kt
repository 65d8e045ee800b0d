/*
 * Defers reading a JsonElement as Int until invoked; null element gives null.
 */
package com.alravo.core.utils

import com.google.gson.JsonElement

class AsIntLambda(private val element: JsonElement?) : () -> Int? {
    override fun invoke(): Int? {
        return element?.asInt
    }
}
