/*
 * Serves lines one at a time, taking queued extraLines first and then the reader. hasNextLine
 * buffers one line in currentLine, so repeated checks read nothing more, and nextLine hands that
 * line out and clears the buffer.
 */
package com.alravo.core.utils

import java.io.BufferedReader
import java.io.IOException
import java.util.NoSuchElementException
import java.util.Queue

internal class PlaylistLineReader(
    private val extraLines: Queue<String>,
    private val reader: BufferedReader
) {
    private var currentLine: String? = null

    @Throws(IOException::class)
    fun hasNextLine(): Boolean {
        if (currentLine != null) return true
        if (extraLines.isNotEmpty()) {
            // Queued lines are returned as given, without the trimming and blank-line skipping
            // applied to reader lines.
            currentLine = extraLines.poll()
            return true
        }
        do {
            currentLine = reader.readLine()
            if (currentLine == null) return false
            currentLine = currentLine!!.trim { it <= ' ' }
        } while (currentLine!!.isEmpty())
        return true
    }

    @Throws(IOException::class)
    fun nextLine(): String {
        if (!hasNextLine()) throw NoSuchElementException()
        val line = currentLine!!
        currentLine = null
        return line
    }
}
