package org.jetbrains.diogen.sdk.report

/** The default endpoints. */
public object Endpoints {
    /** The default EA report endpoint. */
    public const val EA_REPORT: String = "https://ea-report.example/trackerRpc/idea/createScr"

    /** The default DIOGEN endpoint. */
    public const val DIOGEN: String = "https://diogen.example"
}
