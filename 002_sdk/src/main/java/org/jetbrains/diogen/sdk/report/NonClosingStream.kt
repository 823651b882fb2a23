package org.jetbrains.diogen.sdk.report

import java.io.FilterOutputStream
import java.io.OutputStream

/**
 * Code can close this wrapper while the wrapped stream stays open and usable.
 */
internal class NonClosingStream(out: OutputStream) : FilterOutputStream(out) {
    // Delegates whole chunks; FilterOutputStream's default writes them byte by byte.
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    // Flushes but leaves the underlying stream open.
    override fun close() = flush()
}
