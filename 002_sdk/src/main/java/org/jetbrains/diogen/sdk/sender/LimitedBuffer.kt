package org.jetbrains.diogen.sdk.sender

import java.io.OutputStream
import java.time.Instant

/** Collects output chunk by chunk, up to [maxBytes]; stops once [end] passes or the thread is interrupted. */
internal class LimitedBuffer(private val end: Instant, private val maxBytes: Int) : OutputStream() {
    private var size = 0
    private val chunks = mutableListOf<ByteArray>()

    private fun checkWrite(len: Int) {
        // Written as a subtraction so size + len cannot overflow Int.
        if (len > maxBytes - this.size) throw ReportTooLarge()
        // Checks run before any copy, so a rejected write leaves the buffer unchanged.
        if (!Instant.now().isBefore(end) || Thread.currentThread().isInterrupted) {
            throw EncodingStopped()
        }
    }

    override fun write(b: Int) {
        write(byteArrayOf(b.toByte()), 0, 1)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        checkWrite(len)

        var done = 0
        while (done < len) {
            if (this.used == CHUNK_SIZE) {
                this.chunks.add(ByteArray(CHUNK_SIZE))
                this.used = 0
            }
            // For example, a 100 KiB write into an empty buffer fills one 64 KiB chunk, then puts
            // 36 KiB into a second chunk.
            val copyLength = minOf(len - done, CHUNK_SIZE - this.used)
            b.copyInto(this.chunks.last(), used, off + done, off + done + copyLength)
            this.used += copyLength
            done += copyLength
        }
        this.size += len
    }

    // Bytes filled in the last chunk; starts full so the first write allocates a chunk.
    private var used = CHUNK_SIZE

    fun chunks(): List<ByteArray> {
        // Every chunk except the last is full; the last is trimmed to used. An empty buffer gives
        // an empty list.
        return this.chunks.dropLast(1) + listOfNotNull(this.chunks.lastOrNull()?.copyOf(used))
    }
}

private const val CHUNK_SIZE: Int = 64 * 1024
