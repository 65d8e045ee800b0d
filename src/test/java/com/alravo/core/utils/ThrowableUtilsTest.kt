/*
 * Asserts that isInvalidAddress returns false for an address paired with the five-digit port
 * 19302.
 */
package com.alravo.core.utils

import org.junit.Assert.assertFalse
import org.junit.Test

class ThrowableUtilsTest {
    @Test
    fun aPortAboveFourDigitsIsValid() {
        assertFalse("192.0.2.1".isInvalidAddress(19302))
    }
}
