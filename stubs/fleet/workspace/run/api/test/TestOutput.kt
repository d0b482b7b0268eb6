// Stand-in for the host's test-output API: the loop that feeds a task's output to a test output
// processor, the changes it makes to the in-memory test tree, and the test-node replacers.
package fleet.workspace.run.api.test

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestComparisonData
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeMetadataKey
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.testComparisonDataKey
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.shared
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskOutputProcessor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.toList

interface AbstractTestOutputProcessor<S> : RunTaskOutputProcessor {
  var shouldProcess: suspend (RunTask) -> Boolean

  suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: Channel<Blob>): S

  suspend fun handleBlob(blob: Blob, state: S, tree: TestTreeEntity, outputChannel: Channel<Blob>)

  suspend fun finalize(state: S, tree: TestTreeEntity, outputChannel: Channel<Blob>)

  suspend fun onRawOutput(output: Blob, tree: TestTreeEntity, runningTestCaseIds: Set<LocalTestId>, outputChannel: Channel<Blob>)

  /**
   * A task that [shouldProcess] refuses passes its output on untouched; otherwise its output is fed
   * through this processor into a new test tree, and what the processor sent on is the new output.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    if (!shouldProcess(runTask)) {
      return OutputProcessingResult(previousOutput, null)
    }
    val tree = TestTreeEntity(runTask)
    val outputChannel = Channel<Blob>(Channel.UNLIMITED)
    val state = prepareState(runTask, tree, outputChannel)
    previousOutput.blobs.forEach { handleBlob(it, state, tree, outputChannel) }
    finalize(state, tree, outputChannel)
    outputChannel.close()
    return OutputProcessingResult(RunOutput(outputChannel.toList()), tree)
  }
}

class TestNodeModifier internal constructor(val node: TestNodeEntity) {
  var title: String by node::title
  var status by node::status
  var duration by node::duration

  fun addChild(id: LocalTestId, type: TestNodeType, init: TestNodeModifier.() -> Unit) {
    TestNodeModifier(node.addChildNode(id, type)).init()
  }
}

fun <T> modifyTestNode(node: TestNodeEntity, modifier: TestNodeModifier.() -> T): T = TestNodeModifier(node).modifier()

suspend fun <T> TestNodeEntity.modify(modifier: TestNodeModifier.() -> T): T = change { shared { modifyTestNode(this@modify, modifier) } }

/**
 * Keeps [value] under [key]; a value already there stays unless [overwrite].
 */
fun <T : Any> TestNodeModifier.addMetadata(key: TestNodeMetadataKey<T>, value: T, overwrite: Boolean = false) {
  if (overwrite || key !in node.metadata.values) {
    node.metadata.values[key] = value
  }
}

fun TestNodeModifier.addMetadata(comparisonData: TestComparisonData) = addMetadata(testComparisonDataKey, comparisonData)

fun TestNodeEntity.appendStdout(text: String) {
  stdout.append(text)
}

fun TestNodeEntity.appendStderr(text: String) {
  stderr.append(text)
}

interface IdentifierBasedTestNodeReplacer {
  fun getRunIndependentIdentifier(node: TestNodeEntity): String?
}

class TestNodeReplacerContribution(val type: TaskType, val replacer: () -> IdentifierBasedTestNodeReplacer)

fun ContributionScope.testNodeReplacer(type: TaskType, replacer: () -> IdentifierBasedTestNodeReplacer) {
  contributions += TestNodeReplacerContribution(type, replacer)
}

/**
 * The host's look-up of the replacer contributed for a task type.
 */
fun ContributionScope.testNodeReplacerFor(type: TaskType): IdentifierBasedTestNodeReplacer? =
  contributions.filterIsInstance<TestNodeReplacerContribution>().firstOrNull { it.type == type }?.replacer?.invoke()
