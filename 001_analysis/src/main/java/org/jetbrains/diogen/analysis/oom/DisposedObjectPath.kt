package org.jetbrains.diogen.analysis.oom

/**
 * The root path of an object reported as "Disposed but still strong-referenced".
 *
 * For disposed objects only the most common paths from GC roots are reported,
 * so we try to guess the culprit: the first class/static field in the path which isn't excluded by [OomObjectFilters].
 *
 * @property culprit the guess of who retains the object, or `null` if no candidate was found
 * @property referrer the path element directly above the disposed object
 * @property rootPath the root path lines, in the [OomRootPathFormat] format
 */
data class DisposedObjectPath(
  val culprit: String?,
  val referrer: String?,
  val instances: Int,
  val sizeInBytes: Long,
  val rootPath: List<String>,
)
