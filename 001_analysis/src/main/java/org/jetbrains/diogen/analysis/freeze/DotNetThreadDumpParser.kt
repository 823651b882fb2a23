/*
 * Splits a .NET thread dump into traces, each made of a header line plus frame lines, stored as
 * offsets into one char array. An array-backed CharBuffer's own array is reused. parse scans line
 * by line and skips blank lines but remembers them. A header line, or any line after a blank one,
 * makes finishTrace close the current trace before the line opens the next.
 */
package org.jetbrains.diogen.analysis.freeze

import java.nio.CharBuffer

/**
 * Parses .NET thread dumps. A new trace starts at a `Thread <number>` line or at the first non-empty line after
 * an empty line. The first line of a trace is its header, the following lines up to the next trace are its frames.
 */
object DotNetThreadDumpParser {

    @JvmStatic
    fun parse(originalDump: CharSequence): ParsedThreadDump {
        val backingBuffer = (originalDump as? CharBuffer)?.takeIf { buffer -> buffer.hasArray() }
        val chars = backingBuffer?.array() ?: originalDump.toString().toCharArray()
        // Offsets are absolute indexes into the backing array, so Line start and end values point
        // into chars, not into the CharBuffer's position-relative view.
        val dumpStart = backingBuffer?.let { it.arrayOffset() + it.position() } ?: 0
        val dumpEnd = backingBuffer?.let { it.arrayOffset() + it.limit() } ?: chars.size

        val traces = ArrayList<ParsedThreadDump.Trace>(100)
        val lines = ArrayList<ParsedThreadDump.Line>(originalDump.length / 100)
        var offset = dumpStart
        var hasEmptyLine = false

        // The trace gets a copy of the frames because lines is cleared and reused for the next
        // trace.
        fun finishTrace() {
            if (lines.isNotEmpty()) {
                val trace = ParsedThreadDump.Trace(
                    name = lines.first(),
                    lines = lines.subList(1, lines.size).toList(),
                    dump = chars
                )
                traces.add(trace)
                lines.clear()
            }
        }

        // Using <= lets the final line without a trailing newline be read; at offset == dumpEnd it
        // reads as empty and the loop ends.
        while (offset <= dumpEnd) {
            val lineStart = offset
            while (offset < dumpEnd && chars[offset] != '\n') offset++
            val rawLineEnd = offset
            // Drops the '\r' of CRLF line endings.
            val lineEnd = if (rawLineEnd > lineStart && chars[rawLineEnd - 1] == '\r') rawLineEnd - 1 else rawLineEnd

            var firstNonWhitespace = lineStart
            // Every char up to ' ', control chars included, counts as indentation.
            while (firstNonWhitespace < lineEnd && chars[firstNonWhitespace] <= ' ') {
                firstNonWhitespace++
            }
            if (firstNonWhitespace == lineEnd) {
                offset = rawLineEnd + 1
                hasEmptyLine = true
                continue
            }

            val line = ParsedThreadDump.Line(
                start = lineStart,
                end = lineEnd,
                indent = firstNonWhitespace - lineStart,
                dump = chars
            )
            offset = rawLineEnd + 1
            if (line.isDotNetThreadHeader() || hasEmptyLine) finishTrace()
            lines.add(line)
            hasEmptyLine = false
        }
        finishTrace()
        return ParsedThreadDump(traces)
    }
}

private fun ParsedThreadDump.Line.isDotNetThreadHeader(): Boolean {
    val prefix = "Thread "
    if (!startsWith(prefix, indent)) return false
    var index = indent + prefix.length
    // For example, "  Thread   12" is a header, while "Thread x" is not.
    while (index < length && this[index] == ' ') index++
    return index < length && this[index] in '0'..'9'
}
