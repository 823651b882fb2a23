/*
 * Pairs an optional largest heap object with its outcome, optional heap-size figures and a report
 * reason.
 */
package org.jetbrains.diogen.analysis.oom

data class LargestObjectResult(
  val largestObject: HeapObject?,
  val outcome: LargestObjectOutcome,
  val maximumHeapSizeBytes: Long? = null,
  val committedHeapSizeBytes: Long? = null,
  val freeHeapSizeBytes: Long? = null,
  val reportReason: OomReportReason? = null,
)
