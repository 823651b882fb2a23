/*
 * Checks the predicates of FreezeFrameFilters on single frame strings and on lines taken from a
 * trace parsed by DotNetThreadDumpParser. Each test asserts which predicates accept or reject a
 * given "at Class.method(File:line)" frame. The shared work frame is the negative case.
 */
package org.jetbrains.diogen.analysis.freeze

import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isCallbackEntryFrame
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isCommonFrame
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isFilteredFrame
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isReadLockHolderFrame
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isReadLockWaitFrame
import org.jetbrains.diogen.analysis.freeze.FreezeFrameFilters.isWriteLockHolderFrame
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FreezeFrameFiltersTest {
  private val work = "at com.example.Work.run(Work.java:10)"

  @Test
  fun `frame lines of a parsed dump are matched within their own range`() {
    // The single trace has two frame lines, the work frame and then the EventQueue frame, so the
    // expected [false, true] shows that each parsed line is matched on its own text and not on the
    // dump text after it.
    val dump = "Thread 1\n  $work\n  at java.awt.EventQueue.dispatchEvent(EventQueue.java:1)\n"
    val frames = DotNetThreadDumpParser.parse(dump).traces.single().lines

    assertEquals(listOf(false, true), frames.map(::isCommonFrame))
  }

  @Test
  fun `pattern predicates match listed frames only`() {
    assertTrue(isCommonFrame("at java.awt.EventQueue.dispatchEvent(EventQueue.java:1)"))
    assertTrue(isCallbackEntryFrame("at com.example.Listener.mouseClicked(Listener.java:3)"))
    assertTrue(isWriteLockHolderFrame("at com.intellij.openapi.application.impl.ApplicationImpl.runWriteAction(A.java:1)"))
    assertTrue(isReadLockHolderFrame("at com.intellij.openapi.application.ReadAction.compute(ReadAction.java:1)"))
    // isReadLockHolderFrame is left out of this loop; its negative case, a longer method name, is
    // in the read lock test below.
    for (predicate in listOf(::isCommonFrame, ::isFilteredFrame, ::isCallbackEntryFrame, ::isWriteLockHolderFrame)) {
      assertFalse(predicate(work))
    }
  }

  @Test
  fun `a VFS frame is filtered but not common`() {
    // This one frame gets different answers, so isFilteredFrame accepts at least one frame that
    // isCommonFrame rejects.
    val vfs = "at com.intellij.openapi.vfs.newvfs.persistent.FSRecords.readContent(FSRecords.java:5)"
    assertTrue(isFilteredFrame(vfs))
    assertFalse(isCommonFrame(vfs))
  }

  @Test
  fun `read lock methods match the exact method name whatever the class`() {
    // tryRunReadActionLater differs only by a suffix and is rejected, so the method name must
    // match in full; the class com.example.Util plays no part.
    assertTrue(isReadLockHolderFrame("at com.example.Util.tryRunReadAction(Util.java:1)"))
    assertFalse(isReadLockHolderFrame("at com.example.Util.tryRunReadActionLater(Util.java:1)"))
    assertTrue(isReadLockWaitFrame("at com.example.Locks.getReadPermit(Locks.java:1)"))
    assertFalse(isReadLockWaitFrame(work))
  }
}
