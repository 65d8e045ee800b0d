/*
 * Reads typed values from Gson JsonObjects with fixed fallbacks and converts objects to and from
 * JSON without throwing on parse failures. Each asX getter runs its lookup through
 * invokeOrDefault, so a missing key, a JSON null or a value of the wrong kind yields false, 0 or
 * null instead of an exception. JsonUtils only forwards to these extensions for callers that pass
 * the object.
 */
package com.alravo.core.utils

import com.google.gson.JsonArray
import com.google.gson.JsonObject

internal fun JsonObject.asBoolean(key: String): Boolean {
    return invokeOrDefault(false) {
        this[key]?.asBoolean
    }
}

internal fun JsonObject.asFloat(key: String): Float {
    return invokeOrDefault(0f) {
        this[key]?.asFloat
    }
}

internal fun JsonObject.asInt(key: String): Int {
    return invokeOrDefault(0) {
        // A string such as "abc" makes asInt throw NumberFormatException, which invokeOrDefault
        // catches, so the result is 0.
        this[key]?.asInt
    }
}

internal fun JsonObject.asLong(key: String): Long {
    return invokeOrDefault(0L) {
        this[key]?.asLong
    }
}

internal fun JsonObject.asString(key: String): String? {
    return invokeOrDefault(null) {
        this[key]?.asString
    }
}

internal fun JsonObject.getJsonArray(key: String): JsonArray {
    // Only a missing key gives an empty array; a present value of another type makes the cast
    // throw, and that is not caught here.
    return this.getAsJsonArray(key) ?: JsonArray()
}

internal fun JsonObject.getJsonObject(key: String): JsonObject {
    return this.getAsJsonObject(key) ?: JsonObject()
}

internal fun Any?.toJsonString(): String? {
    return try {
        GsonHelper.gson.toJson(this)
    } catch (e: Exception) {
        null
    }
}

internal fun Any?.toJsonObject(): JsonObject {
    // Goes through a JSON string, so a value Gson writes as something other than an object, such
    // as a number, fails the cast to JsonObject and yields an empty object.
    return this.toJsonString()?.let { str ->
        GsonHelper.fromJson<JsonObject>(str, JsonObject::class.java)
    } ?: JsonObject()
}

internal fun String.parseJsonObject(): JsonObject {
    return GsonHelper.fromJson<JsonObject>(this, JsonObject::class.java) ?: JsonObject()
}

internal fun JsonObject.hasKey(key: String): Boolean {
    // A key explicitly set to JSON null still counts as present, since Gson stores it as JsonNull.
    return this[key] != null
}

internal fun <T> invokeOrDefault(other: T, block: () -> T?): T {
    try {
        val result = block.invoke()
        // A null result and an exception both give the default; an exception's stack trace is
        // printed first.
        return result ?: other
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    }
    return other
}

/**
 * Key lookups with the defaults of the extensions above, for callers that pass the object.
 */
internal object JsonUtils {
    fun getString(json: JsonObject, key: String): String? = json.asString(key)

    fun getInt(json: JsonObject, key: String): Int = json.asInt(key)

    fun getLong(json: JsonObject, key: String): Long = json.asLong(key)

    fun getBoolean(json: JsonObject, key: String): Boolean = json.asBoolean(key)

    fun getFloat(json: JsonObject, key: String): Float = json.asFloat(key)

    fun getJsonArray(json: JsonObject, key: String): JsonArray = json.getJsonArray(key)

    fun getJsonObject(json: JsonObject, key: String): JsonObject = json.getJsonObject(key)

    fun has(json: JsonObject, key: String): Boolean = json.hasKey(key)

    fun toJson(obj: Any?): String? = obj.toJsonString()

    fun toJsonObject(obj: Any?): JsonObject = obj.toJsonObject()

    fun parseJsonObject(text: String): JsonObject = text.parseJsonObject()
}
