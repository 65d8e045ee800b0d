/*
 * Defers reading a JsonElement as String until invoked; null element gives null.
 */
package com.alravo.core.utils

import com.google.gson.JsonElement

class AsStringLambda(private val element: JsonElement?) : () -> String? {
    override fun invoke(): String? {
        return element?.asString
    }
}
