/*
 * Defers reading a JsonElement as a Boolean until invoked, giving null for a null element.
 */
package com.alravo.core.utils

import com.google.gson.JsonElement

internal class AsBooleanLambda(private val element: JsonElement?) :
    () -> Boolean? {
    override fun invoke(): Boolean? {
        return element?.asBoolean
    }
}
