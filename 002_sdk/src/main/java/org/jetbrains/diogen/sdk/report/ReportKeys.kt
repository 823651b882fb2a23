/*
 * Names the form parameters the report encoder writes; the two attachment keys are written as a
 * pair for each non-empty attachment.
 */
package org.jetbrains.diogen.sdk.report

/** Wire/diogen form-parameter keys, used by [ReportEncoder]. */
public object ReportKeys {
  public const val APP_BUILD: String = "app.build"
  public const val APP_NAME: String = "app.name"
  /**
   * A null or empty message is skipped, so this key is then left out.
   */
  public const val ERROR_MESSAGE: String = "error.message"
  public const val ERROR_STACKTRACE: String = "error.stacktrace"
  public const val ATTACHMENT_NAME: String = "attachment.name"
  public const val ATTACHMENT_VALUE: String = "attachment.value"
}
