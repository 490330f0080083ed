/*
 * Splits incoming text chunks into lines and keeps any unterminated tail in one StringBuilder
 * between calls. append returns each complete line in arrival order. flush hands back the leftover
 * tail at end of input, and clear discards it. Both append and flush enforce maxLineLength by
 * throwing LineTooLongException.
 */
package io.misazo.kirc.irc

import io.misazo.kirc.irc.exception.LineTooLongException

/**
 * Accumulates received text into complete IRC lines.
 *
 * `\r\n` and a lone `\n` are treated as terminators, and the returned
 * lines have their terminators stripped.
 */
public class LineBuffer(private val maxLineLength: Int = DEFAULT_MAX_LINE_LENGTH) {
    private val sb = StringBuilder()

    public fun clear() { sb.setLength(0) }

    public fun append(chunk: String): List<String> {
        if (chunk.isEmpty()) return emptyList()
        sb.append(chunk)
        val out = ArrayList<String>(4)
        while (true) {
            // Each pass searches from index 0 and cuts one line. The buffer is trimmed past its
            // terminator before the length check, so an over-long line is consumed and the lines
            // already collected from this chunk are lost with the exception.
            val index = indexOfLineTerminator(sb) ?: break
            val line = sb.substring(0, index.endExclusiveOfLine)
            out.add(line)
            sb.delete(0, index.endExclusiveOfTerminator)
            if (line.length > maxLineLength) {
                throw LineTooLongException(line.length, maxLineLength)
            }
        }
        // After the loop, the buffer holds no '\n'. With the default of 510, a pending tail of 512
        // characters is allowed, and 513 throws.
        if (sb.length > maxLineLength + 2) {
            throw LineTooLongException(sb.length, maxLineLength)
        }
        return out
    }

    public fun flush(): String? {
        if (sb.isEmpty()) return null
        val len = sb.length
        // A buffer ending in a terminator holds no pending line, so it is emptied and null is
        // returned.
        if (len >= 2 && sb[len - 2] == '\r' && sb[len - 1] == '\n') { sb.setLength(0); return null }
        if (sb[len - 1] == '\n') { sb.setLength(0); return null }
        val line = sb.toString(); sb.setLength(0)
        if (line.length > maxLineLength) throw LineTooLongException(line.length, maxLineLength)
        return line
    }

    private fun indexOfLineTerminator(s: StringBuilder): TerminatorIndex? {
        val n = s.length
        for (i in 0 until n) {
            when (s[i]) {
                '\n' -> {
                    // A '\r' that is not directly before '\n' stays in the line text.
                    return if (i > 0 && s[i - 1] == '\r') {
                        TerminatorIndex(endExclusiveOfLine = i - 1, endExclusiveOfTerminator = i + 1)
                    } else {
                        TerminatorIndex(endExclusiveOfLine = i, endExclusiveOfTerminator = i + 1)
                    }
                }
            }
        }
        return null
    }

    private data class TerminatorIndex(val endExclusiveOfLine: Int, val endExclusiveOfTerminator: Int)

    public companion object { public const val DEFAULT_MAX_LINE_LENGTH: Int = 510 }
}
