package org.jetbrains.diogen.sdk.report

import java.net.URLDecoder
import java.util.zip.GZIPInputStream

/** Test helper: the form fields of a gzipped report body, URL-decoded, in order. */
fun decodeForm(body: ByteArray): List<Pair<String, String>> =
    GZIPInputStream(body.inputStream()).readBytes().toString(Charsets.UTF_8).split('&').map {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to
            URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8)
    }
