package fleet.plugins.teamcity.workspace.output

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.run.api.test.TestTreeEntity
import fleet.protocol.run.RunTask
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput

/**
 * Entity-backed implementation: each property reads and writes its attribute on this entity
 * through RTget and RTset, casting the stored value on read.
 */
internal class TeamCityMessagesProcessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: TeamCityMessagesProcessorGeneratedSchema) : BaseEntity(eid, fleet.plugins.teamcity.workspace.output.TeamCityMessagesProcessor::class, initialized), TeamCityMessagesProcessor {
  override var order: kotlin.Int?
    get() = RTget(entitySchema.orderAttr) as kotlin.Int?
    set(value) = RTset(entitySchema.orderAttr, value)
  override var type: fleet.protocol.run.TaskType
    get() = RTget(entitySchema.typeAttr) as fleet.protocol.run.TaskType
    set(value) = RTset(entitySchema.typeAttr, value)
  override var shouldProcess: kotlin.coroutines.SuspendFunction1<fleet.protocol.run.RunTask, kotlin.Boolean>
    get() = RTget(entitySchema.shouldProcessAttr) as kotlin.coroutines.SuspendFunction1<fleet.protocol.run.RunTask, kotlin.Boolean>
    set(value) = RTset(entitySchema.shouldProcessAttr, value)
  /**
   * onRawOutput reads this on every call, so a change applies to the next raw output.
   */
  override var assignRawOutputToTests: kotlin.Boolean
    get() = RTget(entitySchema.assignRawOutputToTestsAttr) as kotlin.Boolean
    set(value) = RTset(entitySchema.assignRawOutputToTestsAttr, value)
  /**
   * Every method override delegates to the interface default, so behavior changes belong in
   * TeamCityMessagesProcessor.
   */
  override suspend fun handleBlob(blob: fleet.rpc.core.Blob, state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: kotlinx.coroutines.channels.Channel<fleet.rpc.core.Blob>) {
    super<TeamCityMessagesProcessor>.handleBlob(blob, state, tree, outputChannel)
  }
  override suspend fun finalize(state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: kotlinx.coroutines.channels.Channel<fleet.rpc.core.Blob>) {
    super<TeamCityMessagesProcessor>.finalize(state, tree, outputChannel)
  }
  override suspend fun onRawOutput(output: fleet.rpc.core.Blob, tree: TestTreeEntity, runningTestCaseIds: kotlin.collections.Set<fleet.common.run.api.test.LocalTestId>, outputChannel: kotlinx.coroutines.channels.Channel<fleet.rpc.core.Blob>) {
    super<TeamCityMessagesProcessor>.onRawOutput(output, tree, runningTestCaseIds, outputChannel)
  }
  override suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: kotlinx.coroutines.channels.Channel<fleet.rpc.core.Blob>): TeamCityMessagesExtractor {
    return super<TeamCityMessagesProcessor>.prepareState(runTask, tree, outputChannel)
  }
  /**
   * TeamCityMessagesProcessor does not override processOutput, so this reaches the default
   * inherited from AbstractTestOutputProcessor.
   */
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    return super<TeamCityMessagesProcessor>.processOutput(runTask, previousOutput)
  }
}
