package org.jetbrains.diogen.analysis.util

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie
import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie.IHitCancellable
import java.nio.CharBuffer
import org.jetbrains.diogen.analysis.freeze.ParsedThreadDump

/**
 * An Aho-Corasick trie whose keywords map to String values.
 */
class StringTrie : AhoCorasickDoubleArrayTrie<String>() {
    /** Calls [hit] with the begin, end and value of each match; returning false stops the search. */
    fun parseText(text: CharSequence, hit: (begin: Int, end: Int, value: String) -> Boolean) =
        parseText(text, IHitCancellable<String> { begin, end, value -> hit(begin, end, value) })

    /** Whether a keyword occurs within chars[start, end); the chars are read in place, not copied. */
    fun hasMatchIn(chars: CharArray, start: Int, end: Int): Boolean =
        hasMatches(this, CharBuffer.wrap(chars, start, end - start))
}

fun buildTrie(substrings: Collection<String>): StringTrie {
    // Each keyword maps to itself.
    return StringTrie().also { it.build(substrings.associateWith { it } )}
}

fun hasMatches(trie: StringTrie, text: CharSequence): Boolean {
    // Thread dump lines are matched in place, within their range of the dump.
    if (text is ParsedThreadDump.Line) {
        return trie.hasMatchIn(text.dump, text.start, text.end)
    }
    var result = false
    trie.parseText(text) { begin, end, keyword -> result = true; false }
    return result
}
