// Stand-in for the host's run API: a processor that turns a task's output into new output and,
// for test tasks, a test tree.
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.LegacyEntity
import fleet.common.run.api.test.TestTreeEntity
import fleet.kernel.plugins.ContributionScope
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob

class RunOutput(val blobs: List<Blob>)

class OutputProcessingResult(val output: RunOutput, val tree: TestTreeEntity?)

interface RunTaskOutputProcessor : LegacyEntity {
  var order: Int?
  var type: TaskType

  suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult
}

/**
 * The host's look-up of the processors contributed for a task type.
 */
fun ContributionScope.outputProcessorsFor(type: TaskType): List<RunTaskOutputProcessor> =
  contributions.filterIsInstance<RunTaskOutputProcessor>().filter { it.type == type }
