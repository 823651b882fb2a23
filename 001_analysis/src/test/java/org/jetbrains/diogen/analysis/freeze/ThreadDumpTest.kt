/*
 * Checks how DotNetThreadDumpParser splits dump text into traces, for a JVM-style dump with blank
 * lines between threads and for a dotnet-style dump viewed through part of a larger char array.
 * The assertions pin each trace's header, its trimmed lines, its raw text, its state lines, its
 * EDT, blocked and coroutine flags and its lock owner. They also pin the positions of headers and
 * lines within the backing array.
 */
package org.jetbrains.diogen.analysis.freeze

import java.nio.CharBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ThreadDumpTest {
  /**
   * The dump has three blocks separated by blank lines: the EDT blocked on a monitor that pool-1
   * owns, a runnable worker, and a block starting with "- " for a suspended coroutine.
   */
  private val jvmDump = """
    |"AWT-EventQueue-0" prio=0 tid=0x0 nid=0x0 blocked
    |     java.lang.Thread.State: BLOCKED
    | on java.lang.Object@1b6d owned by "pool-1" Id=42
    |	at com.example.Ui.refresh(Ui.java:12)
    |	at java.awt.EventQueue.dispatchEvent(EventQueue.java:100)
    |
    |"pool-1" prio=0 tid=0x0 nid=0x0 runnable
    |     java.lang.Thread.State: RUNNABLE
    |	at com.example.Work.run(Work.java:10)
    |
    |- StandaloneCoroutine{Active}@5f2a, state: SUSPENDED
    |	at kotlinx.coroutines.DelayKt.delay(Delay.kt:1)
    |""".trimMargin()

  @Test
  fun `a JVM dump is split at blank lines into traces with their state`() {
    val (edt, worker, coroutine) = DotNetThreadDumpParser.parse(jvmDump).traces.also { assertEquals(3, it.size) }

    assertEquals("\"AWT-EventQueue-0\" prio=0 tid=0x0 nid=0x0 blocked", edt.name.toString())
    assertEquals(listOf("java.lang.Thread.State: BLOCKED", "on java.lang.Object@1b6d owned by \"pool-1\" Id=42",
      "at com.example.Ui.refresh(Ui.java:12)", "at java.awt.EventQueue.dispatchEvent(EventQueue.java:100)"),
      edt.lines.map { it.trim().toString() })
    // The raw text is the header and its four lines joined with "\n", without the blank separator
    // line.
    assertEquals(jvmDump.lines().take(5).joinToString("\n"), edt.text)
    // The state lines run from the Thread.State line through the monitor line, before the first
    // frame. The first line starts at its text, while the second keeps its single leading space.
    assertEquals("java.lang.Thread.State: BLOCKED\n on java.lang.Object@1b6d owned by \"pool-1\" Id=42",
      edt.extractStateLines().toString())
    assertTrue(edt.isEDT && edt.isBlocked() && !edt.isCoroutine)
    // The owner is the quoted thread name after "owned by".
    assertEquals("pool-1", edt.extractLockOwner())

    assertEquals("java.lang.Thread.State: RUNNABLE", worker.extractStateLines().toString())
    assertFalse(worker.isEDT || worker.isBlocked() || worker.isCoroutine)
    assertNull(worker.extractLockOwner())

    assertTrue(coroutine.isCoroutine)
    // The coroutine block has no Thread.State line, so extractStateLines gives null.
    assertNull(coroutine.extractStateLines())
  }

  @Test
  fun `a dotnet dump in part of a larger array is split at thread headers in place`() {
    // Headers here start with "Thread" rather than following a blank line, lines end with "\r\n",
    // and the last line has no break at all.
    val text = "Thread   12 (Main)\r\n   at Monitor.Enter(Object)\r\n   at Foo.Bar()\r\nThread 13\r\n   at Thread.Sleep(Int32)"
    // The buffer covers only the text between "junk\n" and "\nThread 99", so neither of those may
    // turn into a trace.
    val buffer = CharBuffer.wrap("junk\n$text\nThread 99".toCharArray(), 5, text.length)

    val traces = DotNetThreadDumpParser.parse(buffer).traces

    assertEquals(listOf("Thread   12 (Main)", "Thread 13"), traces.map { it.name.toString() })
    assertEquals(listOf(listOf("at Monitor.Enter(Object)", "at Foo.Bar()"), listOf("at Thread.Sleep(Int32)")),
      traces.map { trace -> trace.lines.map { it.trim().toString() } })
    // A start of 5 is counted from the start of the wrapped array, not from the buffer's own first
    // character.
    assertEquals(5, traces[0].name.start)
    // An indent of 3 counts the spaces before "at", which trim() removed in the assertion above.
    assertEquals(3, traces[0].lines[0].indent)
  }
}
