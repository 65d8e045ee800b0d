/*
 * Pins how JsonUtils reads bad input. A missing key, JSON null, an object or an array reads as
 * null, 0, false or 0f, and bad text or a non-object value parses to an empty JsonObject, so these
 * cases raise no exception here.
 */
package com.alravo.core.utils

import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JsonUtilsTest {
    @Test
    fun missingNullOrMistypedValuesGiveDefaults() {
        val json = JsonUtils.parseJsonObject("""{"n": null, "o": {"x": 1}, "a": [1, 2], "i": 7, "s": "x"}""")
        for (key in listOf("missing", "n", "o", "a")) {
            assertNull(JsonUtils.getString(json, key))
            assertEquals(0, JsonUtils.getInt(json, key))
            assertEquals(0L, JsonUtils.getLong(json, key))
            assertFalse(JsonUtils.getBoolean(json, key))
            assertEquals(0f, JsonUtils.getFloat(json, key), 0f)
        }
        assertEquals(7L, JsonUtils.getLong(json, "i"))
        // A number reads as its string, but the string "x" reads as int 0 instead of throwing.
        assertEquals("7", JsonUtils.getString(json, "i"))
        assertEquals(0, JsonUtils.getInt(json, "s"))
        // has() is true for a key holding JSON null, even though the getters treat that key as
        // missing.
        assertTrue(JsonUtils.has(json, "n"))
        assertEquals(0, JsonUtils.getJsonArray(json, "missing").size())
        assertEquals(0, JsonUtils.getJsonObject(json, "missing").size())
    }

    @Test
    fun unparsableTextAndNonObjectsGiveAnEmptyObject() {
        assertEquals(JsonObject(), JsonUtils.parseJsonObject("{not json"))
        assertEquals(JsonObject(), JsonUtils.toJsonObject(null))
        assertEquals(JsonObject(), JsonUtils.toJsonObject(listOf(1)))
        // A Map is converted into an object whose entries the getters can read.
        assertEquals(1, JsonUtils.getInt(JsonUtils.toJsonObject(mapOf("k" to 1)), "k"))
    }
}
