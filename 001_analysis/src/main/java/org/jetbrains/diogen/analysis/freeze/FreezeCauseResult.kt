package org.jetbrains.diogen.analysis.freeze

class FreezeCauseResult(
    @JvmField
    val cause: ParsedThreadDump.Trace?,
    @JvmField
    val edt: ParsedThreadDump.Trace?,
    @JvmField
    val raThreads: List<ParsedThreadDump.Trace>,
    /**
     * All blocking traces (BLOCKED + MONITOR/PARK) NOT on the critical path.
     * "On the critical path" = upstream of the primary blocker (transitive) or
     * on the blocking chain (may also form cycles with primary blocker's issues).
     * BLOCKED contenders on the critical path are excluded from this list.
     */
    @JvmField
    val blockedThreads: List<ParsedThreadDump.Trace> = emptyList(),
    /**
     * Would-be critical-section holders that failed to enter the lock.
     * Threads BLOCKED on the primary blocker OR with timedwait that are not
     * downstream of it — i.e. waiting to replace the primary blocker.
     * Excluded from [blockedThreads].
     */
    @JvmField
    val starvationGroups: List<StarvationGroup> = emptyList(),
    /**
     * Threads that called WI.invokeLater while holding a RA read-action.
     * Excluded from [blockedThreads].
     */
    @JvmField
    val waOriginators: List<ParsedThreadDump.Trace> = emptyList(),
) {
    /**
     * Holds one representative trace with a count instead of listing every trace in the group.
     */
    class StarvationGroup(
        @JvmField val representative: ParsedThreadDump.Trace,
        @JvmField val count: Int,
    )
}
