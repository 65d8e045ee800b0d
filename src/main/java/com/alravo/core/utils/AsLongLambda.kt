/*
 * Defers reading a JsonElement as Long until invoked; null element gives null.
 */
package com.alravo.core.utils

import com.google.gson.JsonElement

class AsLongLambda(private val element: JsonElement?) : () -> Long? {
    override fun invoke(): Long? {
        return element?.asLong
    }
}
