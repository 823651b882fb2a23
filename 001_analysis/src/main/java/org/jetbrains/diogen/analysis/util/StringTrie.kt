package org.jetbrains.diogen.analysis.util

import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump

fun buildTrie(substrings: Collection<String>): StringTrie {
    // Each keyword maps to itself.
    return StringTrie().also { it.build(substrings.associateWith { it } )}
}

fun StringTrie.hasMatches(text: CharSequence): Boolean {
    // Thread dump lines are matched in place, within their range of the dump.
    if (text is ParsedThreadDump.Line) {
        return this.hasMatchIn(text.dump, text.start, text.end)
    }
    var result = false
    this.parseText(text) { begin, end, keyword -> result = true; false }
    return result
}
