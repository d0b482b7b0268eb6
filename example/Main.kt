// The host's part, to try the plug-in by hand: loads it, switches it on for one task type, feeds a
// file of a task's output through the processor that it registered and prints the test tree.
// Usage: <output file> [--assign-raw-output-to-tests]
package example

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.testComparisonDataKey
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.PluginScope
import fleet.plugins.teamcity.workspace.TeamcityWorkspacePlugin
import fleet.plugins.teamcity.workspace.withTeamCityTestWorkspaceTools
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.outputProcessorsFor
import fleet.workspace.run.api.test.testNodeReplacerFor
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs inside runBlocking because processOutput on the registered processor is a suspend function.
 */
fun main(args: Array<String>) = runBlocking {
  val scope = ContributionScope()
  with(TeamcityWorkspacePlugin()) { scope.load(PluginScope()) }
  val taskType = TaskType("example")
  // Registers one output processor and one test-node replacer for taskType. With the flag, lines
  // that are not service messages go to the running test instead of the console.
  scope.withTeamCityTestWorkspaceTools(taskType) {
    testOutputParser(assignRawOutputToTests = "--assign-raw-output-to-tests" in args)
    testNodeReplacer()
  }

  // Reading args[0] throws when no file is given. The file's parent directory becomes the task's
  // directory, which is where relative expectedFile and actualFile paths are resolved.
  val file = Path.of(args[0]).toAbsolutePath()
  // The whole file goes in as one blob. The extractor still splits it into lines.
  val output = RunOutput(listOf(Blob(Files.readAllBytes(file))))
  // single() throws unless exactly one processor is registered for taskType. The single
  // testOutputParser call above gives exactly one.
  val result = scope.outputProcessorsFor(taskType).single().processOutput(RunTask(taskType, file.parent), output)
  println("== Console")
  result.output.blobs.forEach { print(it.bytes.decodeToString()) }
  println("== Test tree")
  // Cannot be null here because testNodeReplacer() registered one for taskType.
  val replacer = scope.testNodeReplacerFor(taskType)!!
  // Escapes newlines so that multi-line output and comparison data print on one line per field.
  fun oneLine(text: Any) = text.toString().replace("\n", "\\n")
  fun printNode(node: TestNodeEntity, indent: String) {
    // The id is null for nodes that have no TeamCity attributes, or whose location hint and
    // metainfo are both missing or blank.
    println("$indent${node.title} [${node.status}, ${node.duration} ms] id=${replacer.getRunIndependentIdentifier(node)}")
    if (node.stdout.isNotEmpty()) println("$indent  stdout: ${oneLine(node.stdout)}")
    if (node.stderr.isNotEmpty()) println("$indent  stderr: ${oneLine(node.stderr)}")
    node.metadata[testComparisonDataKey]?.let { println("$indent  comparison: ${oneLine(it)}") }
    node.childNodes.forEach { printNode(it, "$indent  ") }
  }
  // The tree is null when the processor's matcher refuses the task, and then this line throws.
  printNode(result.tree!!.root, "")
}
