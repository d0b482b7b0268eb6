/*
 * Binds TeamCityMessagesProcessor to entity storage. Each property reads and writes the attribute
 * that entitySchema names for it, through RTget and RTset. Each method forwards to the interface's
 * default body through super<TeamCityMessagesProcessor>, so the processing logic stays in that
 * interface.
 */
package fleet.plugins.teamcity.workspace.output

import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTget
import com.jetbrains.rhizomedb.impl.RTset

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestTreeEntity
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput

import kotlinx.coroutines.channels.Channel

/**
 * eid and initialized go unchanged to BaseEntity, together with TeamCityMessagesProcessor::class
 * as the entity's type.
 */
internal class TeamCityMessagesProcessorGeneratedImpl(eid: Int, initialized: Boolean, val entitySchema: TeamCityMessagesProcessorGeneratedSchema) : BaseEntity(eid, TeamCityMessagesProcessor::class, initialized), TeamCityMessagesProcessor {
  override var order: Int?
    get() = RTget(entitySchema.orderAttr) as Int?
    set(value) = RTset(entitySchema.orderAttr, value)
  override var type: TaskType
    get() = RTget(entitySchema.typeAttr) as TaskType
    set(value) = RTset(entitySchema.typeAttr, value)
  override var shouldProcess: suspend (RunTask) -> Boolean
    get() = RTget(entitySchema.shouldProcessAttr) as suspend (RunTask) -> Boolean
    set(value) = RTset(entitySchema.shouldProcessAttr, value)
  /**
   * onRawOutput reads this flag on every raw chunk, so a change applies from the next chunk on.
   */
  override var assignRawOutputToTests: Boolean
    get() = RTget(entitySchema.assignRawOutputToTestsAttr) as Boolean
    set(value) = RTset(entitySchema.assignRawOutputToTestsAttr, value)
  /**
   * Each incoming blob goes to the extractor's process method, and finalize later calls its flush.
   */
  override suspend fun handleBlob(blob: Blob, state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: Channel<Blob>) {
    super<TeamCityMessagesProcessor>.handleBlob(blob, state, tree, outputChannel)
  }
  override suspend fun finalize(state: TeamCityMessagesExtractor, tree: TestTreeEntity, outputChannel: Channel<Blob>) {
    super<TeamCityMessagesProcessor>.finalize(state, tree, outputChannel)
  }
  override suspend fun onRawOutput(output: Blob, tree: TestTreeEntity, runningTestCaseIds: Set<LocalTestId>, outputChannel: Channel<Blob>) {
    super<TeamCityMessagesProcessor>.onRawOutput(output, tree, runningTestCaseIds, outputChannel)
  }
  /**
   * The extractor returned here is the state that handleBlob and finalize receive, so prepareState
   * must run before either of them.
   */
  override suspend fun prepareState(runTask: RunTask, tree: TestTreeEntity, outputChannel: Channel<Blob>): TeamCityMessagesExtractor {
    return super<TeamCityMessagesProcessor>.prepareState(runTask, tree, outputChannel)
  }
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult {
    return super<TeamCityMessagesProcessor>.processOutput(runTask, previousOutput)
  }
}
