/*
 * Checks OomDisposedObjectsAnalyzer.analyze on a report with two disposed-object sections, of
 * which only the com.example.Editor section is asked for. A line marked with "*" after its
 * instance count ends a path. For each path, the assertions pin the culprit, the referrer, the
 * instance count, the size in bytes and, for one path, the root path rebuilt from its lines.
 */
package org.jetbrains.diogen.analysis.oom

import java.nio.CharBuffer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OomDisposedObjectsAnalyzerTest {
  /**
   * Root 3 hides lines behind "[...removed 2 lines]", and the second section is for
   * com.example.Other; neither yields a path in the expected list below.
   */
  private val report = """
    |Disposed but still strong-referenced objects: 4 com.example.Editor, most common paths from GC-roots:
    |Root 1:
    |[    1]  1.5MB          3   (root): java.lang.Thread@10 (main)
    |[    2]  1.5MB          3   +-threadLocals: java.lang.ThreadLocal${'$'}ThreadLocalMap@11
    |[    3]  1.5MB          3   | \-static com.example.Registry.EDITORS: java.util.ArrayList@12
    |[    4]    1MB          2   |   +-[0]: com.example.Editor@13
    |[    5]  512KB          1 * |   | \-parent: com.example.Editor@14
    |[    6]   512B          1 * |   \-[1]: com.example.Editor@15
    |Root 2:
    |[    7]    2KB          1   (root): com.example.Holder@20
    |[    8]    2KB          1   \-listener: com.example.Editor@21
    |[    9]    2KB          1     \-this${'$'}0: com.example.Panel${'$'}show${'$'}1@22
    |[   10]    2KB          1 *     \-editor: com.example.Editor@23
    |Root 3:
    |[   11]    3KB          1   (root): com.example.Cache@30
    |[...removed 2 lines]
    |[   14]    3KB          1 *     \-editor: com.example.Editor@31
    |Root 4:
    |[   15]    4KB          1   (root): com.example.Other@40
    |[   16]    4KB          1 * \-editor: com.example.Editor@41
    |Disposed but still strong-referenced objects: 1 com.example.Other, most common paths from GC-roots:
    |Root 1:
    |[    1]    5KB          1   (root): com.example.Holder@50
    |[    2]    5KB          1 * \-editor: com.example.Editor@51
    |""".trimMargin()

  @Test
  fun `each marked path of the class yields its culprit, referrer and size`() {
    val paths = OomDisposedObjectsAnalyzer.analyze(CharBuffer.wrap(report), "com.example.Editor")

    // The referrer names the entry just above the marked line. The Editor at [5] is held by
    // Editor@13, the one at [6] by the list in static Registry.EDITORS, and the one at [10] by
    // Panel$show$1, which is shown as Panel.show. Sizes come from the marked line: 512KB is 524288
    // and 2KB is 2048.
    assertEquals(
      listOf(
        listOf("com.example.Registry.EDITORS", "com.example.Editor", 1, 524288L),
        listOf("com.example.Registry.EDITORS", "com.example.Registry.EDITORS", 1, 512L),
        listOf("com.example.Panel.show", "com.example.Panel.show", 1, 2048L),
        listOf(null, "com.example.Other", 1, 4096L),
      ),
      paths.map { listOf(it.culprit, it.referrer, it.instances, it.sizeInBytes) },
    )
    // The path to [6] keeps only the lines on its way from the root, so the sibling branch at [4]
    // and [5] is gone. The "[    n]" column and the tree drawing are dropped, while object ids and
    // the "(main)" note stay.
    assertEquals(
      listOf(
        " 1.5MB          3 (root): java.lang.Thread@10 (main)",
        " 1.5MB          3 threadLocals: java.lang.ThreadLocal\$ThreadLocalMap@11",
        " 1.5MB          3 static com.example.Registry.EDITORS: java.util.ArrayList@12",
        "  512B          1 [1]: com.example.Editor@15",
      ),
      paths[1].rootPath,
    )
    // The padding is trimmed, and 1.5 × 1024 × 1024 gives 1572864.
    assertEquals(1572864L, OomRootPathFormat.parseSize("  1.5MB"))
  }
}
