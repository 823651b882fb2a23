/*
 * Checks how a DiogenReport is validated and written. written() runs writeTo and turns the gzipped
 * body back into ordered pairs with decodeForm, so the assertions compare field order and decoded
 * values directly. Each attachment appears as an attachment.name field followed by a field holding
 * its Base64 content.
 */
package org.jetbrains.diogen.sdk.report

import java.io.ByteArrayOutputStream
import java.nio.file.Path
import java.util.Base64
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiogenReportTest {
    private fun ByteArray.decodeBase64() = Base64.getDecoder().decode(this)

    private fun written(report: DiogenReport) =
        decodeForm(ByteArrayOutputStream().also(report::writeTo).toByteArray())

    @Test
    fun `a report is written as a gzipped form with its attachments`() {
        // The length, twice BASE64_CHUNK plus 5, is not a multiple of ReportEncoder.BASE64_CHUNK,
        // so the round trip below covers a last, partial chunk.
        val bytes = Random(1).nextBytes(ReportEncoder.BASE64_CHUNK * 2 + 5)
        // The message holds '%' and '&', and the trace a newline and a tab, all of which must come
        // back unchanged through the form encoding.
        val report = diogenReport("EX", "1.2.3", "Example", "trace\n\tat a.B.c(B.kt:1)", "it failed: 100% & more") {
            property("os.name", "Linux")
            property("ide-theme", "dark")
            attach(Attachment.Text("log.txt", "läuft + gut"))
            attach(Attachment.Bytes("data.bin", bytes))
            attach(Attachment.File("missing.log", Path.of("does/not/exist.log")))
        }

        // app.build is the product code and build joined with '-'. It is followed by app.name, the
        // properties in the order they were added, error.message, error.stacktrace and then the
        // attachments.
        val fields = written(report.validated())

        assertEquals(
            listOf(
                "app.build" to "EX-1.2.3", "app.name" to "Example", "os.name" to "Linux", "ide-theme" to "dark",
                "error.message" to "it failed: 100% & more", "error.stacktrace" to "trace\n\tat a.B.c(B.kt:1)",
                "attachment.name" to "log.txt",
            ),
            fields.take(7),
        )
        assertEquals("läuft + gut", String(fields[7].second.toByteArray().decodeBase64()))
        assertEquals("attachment.name" to "data.bin", fields[8])
        assertArrayEquals(bytes, fields[9].second.toByteArray().decodeBase64())
        // An unreadable file still yields an attachment: its name gets ".error.txt" appended, and
        // its content names the file and the exception, which makes 12 fields in all.
        assertEquals("attachment.name" to "missing.log.error.txt", fields[10])
        val replacement = String(fields[11].second.toByteArray().decodeBase64())
        assertTrue(replacement.startsWith("Cannot read missing.log\njava.nio.file.NoSuchFileException"), replacement)
        assertEquals(12, fields.size)
    }

    @Test
    fun `empty message, values and attachments are left out`() {
        // With integrationTests set, the build gets the "INT_TESTS_" prefix. The empty message,
        // the empty and null properties and the zero-byte attachment produce no fields.
        val report = diogenReport("EX", "1.2", "Example", "trace", message = "", integrationTests = true) {
            property("empty", "")
            property("none", null)
            attach(Attachment.Bytes("empty.bin", ByteArray(0)))
        }

        assertEquals(
            listOf("app.build" to "INT_TESTS_EX-1.2", "app.name" to "Example", "error.stacktrace" to "trace"),
            written(report),
        )
    }

    @Test
    fun `validation lists every problem and writeTo writes nothing for an invalid report`() {
        // build() accepts this invalid report; the problems only surface in validated() and
        // writeTo.
        val report = DiogenReport.newBuilder("EX", "1", " ", " ")
            .property("app.name", "x").property("app.name", "y").property("bad key", "z")
            .attach(Attachment.Text("", "text"))
            .build()

        // All problems are joined with "; ": build, product name, stacktrace, then the properties,
        // then the attachments. The two app.name properties give a single message.
        val expected = "build '1' is not Major.Minor[.Patch[.Hotfix]][-suffix] with SNAPSHOT only after the major; " +
            "product name is empty; no error stacktrace; " +
            "property 'app.name' is set by the SDK, use the Builder for it; " +
            "property key 'bad key' may contain only ASCII letters, digits, '.', '_' and '-'; " +
            "attachment with an empty name"
        assertEquals(expected, assertThrows(IllegalArgumentException::class.java) { report.validated() }.message)
        val out = ByteArrayOutputStream()
        // writeTo fails before writing anything, so the stream stays empty.
        assertThrows(IllegalArgumentException::class.java) { report.writeTo(out) }
        assertEquals(0, out.size())
    }

    @Test
    fun `product codes and builds are checked`() {
        assertEquals("product code 'a-b' is empty or contains '-'",
            assertThrows(IllegalArgumentException::class.java) { diogenReport("a-b", "1", "Example", "trace").validated() }.message)
        // A valid build has two to four numeric parts, may carry a "-suffix" and may end in
        // SNAPSHOT. validated() returns the same instance.
        for (build in listOf("1.2", "0.10.3.4", "2024.1-beta", "1.SNAPSHOT")) {
            val report = diogenReport("EX", build, "Example", "trace")
            assertSame(report, report.validated(), build)
        }
        // A single part, a leading zero, five parts, a non-numeric part, two SNAPSHOT parts, and a
        // part of 2^32 are each rejected.
        for (build in listOf("1", "01.2", "1.2.3.4.5", "1.x", "1.SNAPSHOT.SNAPSHOT", "1.4294967296")) {
            assertThrows(IllegalArgumentException::class.java, { diogenReport("EX", build, "Example", "trace").validated() }, build)
        }
    }
}
