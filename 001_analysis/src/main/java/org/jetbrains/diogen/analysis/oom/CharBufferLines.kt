package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer

/**
 * Calls [action] with each line, without its line break ("\r\n" too), read in place, until [action] returns false.
 */
internal fun CharBuffer.forEachLine(action: (CharSequence) -> Boolean) {
  val text: CharSequence = this
  var start = 0
  while (start < text.length) {
    var end = start
    while (end < text.length && text[end] != '\n') end++
    val lineEnd = if (end > start && text[end - 1] == '\r') end - 1 else end
    if (!action(text.subSequence(start, lineEnd))) return
    start = end + 1
  }
}
