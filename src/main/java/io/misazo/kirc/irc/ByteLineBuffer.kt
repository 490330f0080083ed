package io.misazo.kirc.irc

import io.misazo.kirc.irc.exception.LineTooLongException
import java.io.ByteArrayOutputStream

/**
 * Accumulates received bytes into complete IRC lines; the byte twin of [LineBuffer].
 *
 * `\r\n` and a lone `\n` are treated as terminators, and the returned
 * lines have their terminators stripped.
 */
public class ByteLineBuffer(private val maxLineLength: Int = LineBuffer.DEFAULT_MAX_LINE_LENGTH) {
    /**
     * Holds at most one partial line between calls, without its `\n`.
     */
    private val partial = ByteArrayOutputStream()

    public fun clear() { partial.reset() }

    /**
     * Returns the lines completed by `bytes[offset until offset + length]`. An overlong line is
     * dropped before the throw, so appending can continue.
     */
    public fun append(bytes: ByteArray, offset: Int, length: Int): List<ByteArray> {
        val out = ArrayList<ByteArray>(4)
        for (i in offset until offset + length) {
            if (bytes[i] != LF) {
                partial.write(bytes[i].toInt())
                continue
            }
            val line = partial.toByteArray()
            partial.reset()
            // A '\r' counts only directly before '\n'.
            val end = if (line.isNotEmpty() && line.last() == CR) line.size - 1 else line.size
            if (end > maxLineLength) throw LineTooLongException(end, maxLineLength)
            out.add(line.copyOf(end))
        }
        // The extra 1 leaves room for a full-length partial line whose "\r" has arrived but not
        // its "\n".
        if (partial.size() > maxLineLength + 1) {
            val size = partial.size()
            partial.reset()
            throw LineTooLongException(size, maxLineLength)
        }
        return out
    }

    /**
     * Returns the bytes left without a terminator as a last line, or null when there are none.
     */
    public fun flush(): ByteArray? {
        if (partial.size() == 0) return null
        val line = partial.toByteArray()
        partial.reset()
        if (line.size > maxLineLength) throw LineTooLongException(line.size, maxLineLength)
        return line
    }

    private companion object {
        const val CR: Byte = '\r'.code.toByte()
        const val LF: Byte = '\n'.code.toByte()
    }
}
