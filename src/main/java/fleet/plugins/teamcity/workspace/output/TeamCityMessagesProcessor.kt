package fleet.plugins.teamcity.workspace.output

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.api.test.findNodeOrNull
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import fleet.workspace.run.api.test.appendStdout

import kotlinx.coroutines.channels.Channel

import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.readText

interface TeamCityMessagesProcessor : AbstractTestOutputProcessor<TeamCityMessagesExtractor> {

  var assignRawOutputToTests: Boolean

  override suspend fun prepareState(
    runTask: RunTask,
    tree: TestTreeEntity,
    outputChannel: Channel<Blob>
  ): TeamCityMessagesExtractor {
    val visitor = FleetServiceMessageVisitor(tree, outputChannel)
    // The callback reads visitor.runningTestCaseIds on every call, so raw output is matched
    // against the tests running when it arrives.
    return TeamCityMessagesExtractor(visitor::visit) { blob ->
      onRawOutput(blob, tree, visitor.runningTestCaseIds, outputChannel)
    }
  }

  override suspend fun onRawOutput(output: Blob, tree: TestTreeEntity, runningTestCaseIds: Set<LocalTestId>, outputChannel: Channel<Blob>) {
    if (assignRawOutputToTests) {
      // Attach to the single running test case if there is exactly one, otherwise to the innermost running suite
      val testCaseId = runningTestCaseIds.singleOrNull()
      val activeNode = if (testCaseId != null) {
        // An id missing from the tree falls back to the suite lookup, the same as when zero or
        // several tests are running.
        tree.findNodeOrNull(testCaseId) ?: tree.findMostInnerSingleRunningSuite()
      }
      else {
        tree.findMostInnerSingleRunningSuite()
      }
      // Output that would land on the root goes to the console channel unchanged instead.
      if (activeNode != tree.root) {
        // Each blob is decoded as UTF-8 on its own, so a character split across two blobs becomes
        // replacement characters.
        activeNode.appendStdout(output.bytes.decodeToString())
      }
      else {
        outputChannel.send(output)
      }
    }
    else {
      outputChannel.send(output)
    }
  }

  override suspend fun handleBlob(blob: Blob, state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: Channel<Blob>) {
    state.process(blob)
  }

  override suspend fun finalize(state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: Channel<Blob>) {
    state.flush()
  }

  companion object {
    internal val logger: KLogger = KLoggers.logger(TeamCityMessagesProcessor::class)
  }
}

// Descends from the root while exactly one child is a running non-test-case node; returns the deepest such node.
internal fun TestTreeEntity.findMostInnerSingleRunningSuite(): TestNodeEntity = generateSequence(root) { testEntity ->
  testEntity.childNodes
    .singleOrNull {
      // With zero or several matches, singleOrNull yields null and the walk stops. With two
      // running suites under root, the result is root itself.
      it.status == TestingState.RUNNING && it.type != TestNodeType.TEST_CASE
    }
}.last()

// The file that a message names; a relative path resolves against the run task's directory.
internal fun fileAddress(runTask: RunTask, path: String): Path = runTask.directory.resolve(path)

// The file's text, or null when it can't be read.
internal fun Path.readFile(): String? = try {
  readText()
}
catch (e: IOException) {
  null
}
