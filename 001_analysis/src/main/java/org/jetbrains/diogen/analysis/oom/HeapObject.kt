/*
 * Describes one heap object: its size, class, description and path from a root.
 */
package org.jetbrains.diogen.analysis.oom

@ConsistentCopyVisibility
data class HeapObject internal constructor(
  val sizeInBytes: Long,
  val className: String,
  val description: String,
  val rootPath: String,
  val lineInRootPath: Int? = null,
)
