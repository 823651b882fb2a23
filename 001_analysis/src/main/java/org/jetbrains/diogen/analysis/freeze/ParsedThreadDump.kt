/*
 * Represents a parsed thread dump as views over one shared character buffer. Each Trace pairs a
 * header Line with its body Lines, and every Line keeps absolute start/end offsets into that
 * buffer instead of copied text. Trace answers per-thread questions (event-dispatch thread,
 * coroutine header, state, blocked status, lock owner) by scanning the buffer between the header
 * and the first frame.
 */
package org.jetbrains.diogen.analysis.freeze

import kotlin.jvm.JvmField

class ParsedThreadDump(@JvmField val traces: List<Trace>) {
  /**
   * Trace indexes the whole buffer by absolute offset, so get and subSequence take buffer
   * positions, not positions relative to the header.
   */
  class Trace(@JvmField val name: Line, @JvmField val lines: List<Line>, @JvmField val dump: CharArray) : CharSequence {
    override val length: Int = dump.size

    val text: String
      get() = String(dump, name.start, (lines.lastOrNull() ?: name).end - name.start)

    val isEDT: Boolean
      get() = name.isEdtThreadName()

    val isCoroutine: Boolean
      get() = name.isCoroutineHeader

    // Finds the "java.lang.Thread.State:" text between the thread header and its first frame
    fun extractStateLines(): Line? {
      val frame = lines.firstOrNull { it.isFrame } ?: return null
      val firstFrame = frame.start
      val stateLabel = "java.lang.Thread.State:"
      var i = name.end
      val limit = firstFrame - stateLabel.length
      // The label must start after the header and before the first frame; on a mismatch the scan
      // moves one character forward and retries.
      outer@ while (i < limit) {
        for (k in stateLabel.indices) {
          if (dump[i + k] != stateLabel[k]) {
            i++
            continue@outer
          }
        }
        var end = firstFrame
        // Trims characters at or below a space before the first frame, so the result ends at the
        // last visible character of the state text.
        while (end > i && dump[end - 1] <= ' ') end--
        return Line(i, end, 0, dump)
      }
      return null
    }

    internal fun extractLockOwner(): String? {
      val state = extractStateLines() ?: return null
      return parseLockOwnerName(state)
    }

    internal fun isBlocked(): Boolean {
      val state = extractStateLines() ?: return false
      if (state.contains("BLOCKED")) return true
      // A waiting thread counts as blocked only when the state text also names an owner.
      if (state.contains("WAITING") && state.contains("owned by")) return true
      return false
    }

    override fun get(index: Int): Char = dump[index]

    override fun subSequence(startIndex: Int, endIndex: Int): CharSequence =
      Line(startIndex, endIndex, 0, dump)

    override fun toString(): String = name.toString()
  }

  class Line(
    @JvmField val start: Int,
    @JvmField val end: Int,
    @JvmField val indent: Int,
    @JvmField val dump: CharArray,
  ) : CharSequence {
    override fun get(index: Int): Char = dump[index + start]
    override val length: Int = end - start
    override fun subSequence(startIndex: Int, endIndex: Int): Line =
      Line(start + startIndex, start + endIndex, 0, dump)

    fun startsWith(prefix: String, startIndex: Int = 0): Boolean {
      // Rejects prefixes that would run past the end: a 3-char prefix at startIndex 4 of a 6-char
      // line fails because 4 > 6 - 3.
      if (startIndex < 0 || startIndex > length - prefix.length) return false
      val begin = start + startIndex
      for (i in prefix.indices) if (dump[begin + i] != prefix[i]) return false
      return true
    }

    fun indexOf(needle: String, startIndex: Int = 0): Int {
      val base = start
      val realStart = startIndex.coerceAtLeast(0)
      // The result is relative to start; a needle longer than the line makes lastStart negative,
      // so the loop is empty and -1 is returned.
      val lastStart = length - needle.length
      for (i in realStart..lastStart) {
        var j = 0
        while (j < needle.length && dump[base + i + j] == needle[j]) j++
        if (j == needle.length) return i
      }
      return -1
    }

    fun indexOf(c: Char, startIndex: Int = 0): Int {
      val base = start
      val realStart = startIndex.coerceAtLeast(0)
      val length = length
      for (i in realStart..<length) {
        if (dump[base + i] == c) return i
      }
      return -1
    }

    fun contains(needle: String) = indexOf(needle) >= 0

    val isFrame: Boolean
      get() = startsWith("at ", indent)

    val isCoroutineHeader: Boolean
      get() = startsWith("- ", indent)

    /**
     * Hashes only the middle character; equal Lines share buffer and range, so they always hash
     * the same.
     */
    override fun hashCode() = if (length == 0) 0 else get(length / 2).code
    override fun equals(other: Any?) =
      other is Line && start == other.start && end == other.end && dump === other.dump

    override fun toString() = String(dump, start, length)
  }
}

private const val EDT_THREAD_NAME_PREFIX = "AWT-EventQueue-"

/** Whether this header names the UI event-dispatch thread, quoted or not. */
internal fun ParsedThreadDump.Line.isEdtThreadName(): Boolean =
  startsWith(EDT_THREAD_NAME_PREFIX, indent) || startsWith("\"$EDT_THREAD_NAME_PREFIX", indent)

/** The quoted thread name after "owned by" in [state], without the quotes; null when no owner is named. */
internal fun parseLockOwnerName(state: ParsedThreadDump.Line): String? {
  val marker = "owned by \""
  val at = state.indexOf(marker)
  if (at < 0) return null
  val end = state.indexOf('"', at + marker.length)
  // For the text owned by "worker-1", returns worker-1; a missing closing quote gives null.
  return if (end < 0) null else state.substring(at + marker.length, end)
}
