package org.jetbrains.diogen.sdk.sender

import org.jetbrains.diogen.sdk.report.SendResult

/**
 * The state of a send run: [Running] while in progress, [Done] once it has finished with a [SendResult].
 */
internal sealed interface TaskState {

    /**
     * The run is in progress, in [phase] of the send.
     */
    public data class Running(val phase: Phase) : TaskState

    /**
     * The run has finished with [result].
     */
    public data class Done(val result: SendResult) : TaskState
}
