package org.jetbrains.diogen.example

import java.net.URI
import java.nio.file.Path
import kotlin.system.exitProcess
import org.jetbrains.diogen.sdk.report.Attachment
import org.jetbrains.diogen.sdk.report.diogenReport
import org.jetbrains.diogen.sdk.sender.ReportSender

/**
 * Builds a report from a caught exception, with a property, a text attachment and a file attachment
 * for each path given, sends it and prints each result.
 *
 * Usage: SendReportExample <endpoint> <viewer-url> [file ...]
 */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: SendReportExample <endpoint> <viewer-url> [file ...]")
        exitProcess(2)
    }
    val report = try {
        throw IllegalStateException("example failure")
    } catch (e: IllegalStateException) {
        diogenReport("EX", "1.0", "Example", e, e.message) {
            property("example.java.version", System.getProperty("java.version"))
            attach(Attachment.Text("notes.txt", "Sent by SendReportExample"))
            for (file in args.drop(2).map(Path::of)) attach(Attachment.File(file.fileName.toString(), file))
        }
    }
    ReportSender.newBuilder().endpoint(URI(args[0])).diogenUrl(args[1]).build().use { sender ->
        sender.send(report).forEach(::println)
    }
}
