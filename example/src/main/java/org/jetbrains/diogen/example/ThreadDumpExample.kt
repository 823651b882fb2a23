package org.jetbrains.diogen.example

import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess
import org.jetbrains.diogen.analysis.freeze.DotNetThreadDumpParser
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters

/**
 * Parses a thread dump and prints, for each trace, its header, whether it is the EDT, its state line
 * and its first frame that isFilteredFrame doesn't skip.
 *
 * Usage: ThreadDumpExample <thread-dump-file>
 */
fun main(args: Array<String>) {
    if (args.size != 1) {
        System.err.println("usage: ThreadDumpExample <thread-dump-file>")
        exitProcess(2)
    }
    val dump = DotNetThreadDumpParser.parse(Files.readString(Path.of(args[0])))
    for (trace in dump.traces) {
        println(trace.name.trim())
        println("  EDT: ${trace.isEDT}")
        println("  state: ${trace.extractStateLines() ?: "-"}")
        println("  first frame: ${trace.lines.firstOrNull { it.isFrame && !FreezeFrameFilters.isFilteredFrame(it) }?.trim() ?: "-"}")
    }
}
