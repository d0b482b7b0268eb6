// Stand-in for the host's test-tree API: a plain in-memory tree of test nodes, indexed by id.
package fleet.common.run.api.test

import fleet.protocol.run.RunTask
import java.nio.file.Path

/**
 * Holds test nodes in memory: each child node is also indexed by id in its tree, where a repeated
 * id replaces the earlier entry, and findNode throws for an unknown id.
 */
data class LocalTestId(val value: String)

enum class TestNodeType { TEST_SUITE, TEST_CASE }

enum class TestingState { RUNNING, SUCCEED, FAILED, SKIPPED }

class TestNodeMetadataKey<T : Any>(val name: String)

class TestNodeMetadata {
  internal val values = HashMap<TestNodeMetadataKey<*>, Any>()

  @Suppress("UNCHECKED_CAST")
  operator fun <T : Any> get(key: TestNodeMetadataKey<T>): T? = values[key] as T?
}

data class TestComparisonData(val expected: String, val actual: String, val expectedFile: Path?, val actualFile: Path?)

val testComparisonDataKey = TestNodeMetadataKey<TestComparisonData>("testComparisonData")

class TestNodeEntity internal constructor(val tree: TestTreeEntity, val id: LocalTestId, val type: TestNodeType) {
  var title: String = ""
    internal set
  var status: TestingState? = null
    internal set
  var duration: Long? = null
    internal set
  val metadata = TestNodeMetadata()
  val stdout = StringBuilder()
  val stderr = StringBuilder()
  private val children = mutableListOf<TestNodeEntity>()
  val childNodes: List<TestNodeEntity> get() = children

  internal fun addChildNode(id: LocalTestId, type: TestNodeType): TestNodeEntity =
    TestNodeEntity(tree, id, type).also {
      children += it
      tree.nodes[id] = it
    }
}

class TestTreeEntity(val runTask: RunTask) {
  val root = TestNodeEntity(this, LocalTestId("root"), TestNodeType.TEST_SUITE)
  internal val nodes = hashMapOf(root.id to root)
}

fun TestTreeEntity.findNodeOrNull(id: LocalTestId): TestNodeEntity? = nodes[id]

fun TestTreeEntity.findNode(id: LocalTestId): TestNodeEntity = findNodeOrNull(id) ?: throw NoSuchElementException("No test node $id")
