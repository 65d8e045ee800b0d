/*
 * PlaylistLineReader first returns the queued extra lines untouched, then returns the lines of the
 * wrapped reader trimmed, with blank and whitespace-only lines skipped.
 */
package com.alravo.core.utils

import java.io.BufferedReader
import java.io.StringReader
import java.util.ArrayDeque
import java.util.NoSuchElementException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistLineReaderTest {
    @Test
    fun extraLinesComeFirstAsGivenThenTrimmedNonBlankLines() {
        val reader = PlaylistLineReader(ArrayDeque(listOf(" #EXTM3U ")), BufferedReader(StringReader("\n  a.ts \n\n \t\nb.ts")))
        assertTrue(reader.hasNextLine())
        // A second hasNextLine() consumes nothing, so the next call to nextLine() still returns
        // the first line.
        assertTrue(reader.hasNextLine())
        assertEquals(" #EXTM3U ", reader.nextLine())
        assertEquals("a.ts", reader.nextLine())
        assertEquals("b.ts", reader.nextLine())
        assertFalse(reader.hasNextLine())
    }

    @Test(expected = NoSuchElementException::class)
    fun nextLinePastTheEndThrows() {
        // The only line is whitespace and nothing is queued, so there is no next line and
        // nextLine() throws.
        PlaylistLineReader(ArrayDeque(), BufferedReader(StringReader(" \n"))).nextLine()
    }
}
