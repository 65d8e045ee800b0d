/*
 * Defers reading a JsonElement as Float until invoked; null element gives null.
 */
package com.alravo.core.utils

import com.google.gson.JsonElement

class AsFloatLambda(private val element: JsonElement?) : () -> Float? {
    override fun invoke(): Float? {
        return element?.asFloat
    }
}
