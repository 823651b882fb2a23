package org.jetbrains.diogen.sdk.report

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URLEncoder
import java.nio.file.Files
import java.util.Base64
import java.util.zip.GZIPOutputStream
import kotlin.text.Charsets

/**
 * Body: gzip(urlencoded form params + repeated `attachment.name`/`attachment.value` pairs).
 * Attachment value = Base64(raw) percent-encoded (this form decodes `+` as space). The
 * payload is streamed chunk by chunk (read chunk → Base64 → percent-encode → gzip).
 */
internal object ReportEncoder {

  fun encode(report: DiogenReport, out: OutputStream) {
    // Closing gzip at the end of use writes the gzip trailer.
    GZIPOutputStream(NonClosingStream(out), /*size*/ 64 * 1024).use { gzip ->
      val params = sequenceOf(
        ReportKeys.APP_BUILD to report.appBuild,
        ReportKeys.APP_NAME to report.productName,
      ) + report.properties + sequenceOf(
        ReportKeys.ERROR_MESSAGE to (report.message ?: ""),
        ReportKeys.ERROR_STACKTRACE to report.stacktrace,
      )
      // Skipped empty values make the loop index useless for placing '&', so a flag tracks it.
      var first = true
      for ((key, value) in params) {
        if (value.isEmpty()) continue
        if (!first) gzip.write('&'.code)
        first = false
        gzip.writeText("$key=${URLEncoder.encode(value, Charsets.UTF_8)}")
      }
      for (attachment in report.attachments) gzip.writeAttachment(attachment)
    }
  }

  /**
   * The replacement is a Text attachment, whose in-memory stream cannot fail to read, so the
   * recursion stops after one step.
   */
  private fun OutputStream.writeAttachment(attachment: Attachment) {
    try {
      val input = attachment.source()
      try {
        writeContent(attachment.name, input)
      } finally {
        // A failing close is ignored so it cannot hide an exception thrown by writeContent.
        input.closeIgnoringErrors()
      }
    } catch (e: ReadFailed) {
      // Unreadable content is replaced by a text attachment describing the failure
      writeAttachment(Attachment.Text("${attachment.name}.error.txt", "Cannot read ${attachment.name}\n${e.cause.stackTraceToString()}"))
    }
  }

  private fun OutputStream.writeContent(name: String, input: InputStream) {
    val clear = ByteArray(BASE64_CHUNK)
    val first = input.readChunk(clear)
    if (first == 0) return // No meaningful information to post

    writeText("&${ReportKeys.ATTACHMENT_NAME}=${URLEncoder.encode(name, Charsets.UTF_8)}&${ReportKeys.ATTACHMENT_VALUE}=")

    // 8190 input bytes encode to 10920 Base64 bytes; enc is three times that because each byte may
    // become three.
    val b64 = ByteArray(BASE64_CHUNK / 3 * 4)
    val enc = ByteArray(b64.size * 3)
    var len = first
    while (len > 0) {
      // readNBytes returns fewer bytes only at end of input, so every earlier chunk is full and
      // unpadded, and the pieces join into one Base64 string.
      val encLen = Base64.getEncoder().encode(if (len == clear.size) clear else clear.copyOf(len), b64)
      write(enc, 0, percentEncodeBase64(b64, encLen, enc))
      len = input.readChunk(clear)
    }
  }

  /**
   * Only '+', '/' and '=' are escaped; '+' (43, 0x2B) becomes "%2B". Returns the number of bytes
   * written to dst.
   */
  private fun percentEncodeBase64(src: ByteArray, length: Int, dst: ByteArray): Int {
    var o = 0
    for (i in 0 until length) {
      val c = src[i]
      if (c == PLUS || c == SLASH || c == EQUALS) {
        dst[o] = PERCENT
        dst[o + 1] = HEX[c.toInt() shr 4]
        dst[o + 2] = HEX[c.toInt() and 0xF]
        o += 3
      } else dst[o++] = c
    }
    return o
  }

  private fun OutputStream.writeText(text: String) = write(text.toByteArray(Charsets.UTF_8))

  @Throws(ReadFailed::class)
  private fun InputStream.readChunk(buffer: ByteArray): Int = try {
    readNBytes(buffer, 0, buffer.size)
  } catch (e: IOException) {
    throw ReadFailed(e)
  }

  private fun InputStream.closeIgnoringErrors() {
    try {
      close()
    } catch (e: IOException) {
    }
  }

  // An IOException here means the content is missing or unreadable.
  private fun Attachment.source(): InputStream = try {
    when (this) {
      is Attachment.Text -> content.byteInputStream()
      is Attachment.Bytes -> content.inputStream()
      is Attachment.File -> Files.newInputStream(path)
    }
  } catch (e: IOException) {
    throw ReadFailed(e)
  }

  // Raw byte constants for the hand-rolled Base64 → percent-encoding path. `+`=43 `/`=47 `=`=61.
  const val BASE64_CHUNK = 10920 * 3 / 4 // Multiple of 3, so a full chunk encodes to 10920 Base64 bytes without '=' padding
  private val HEX = "0123456789ABCDEF".toByteArray(Charsets.UTF_8)
  private const val PLUS: Byte = '+'.code.toByte()
  private const val SLASH: Byte = '/'.code.toByte()
  private const val EQUALS: Byte = '='.code.toByte()
  private const val PERCENT: Byte = '%'.code.toByte()
}
