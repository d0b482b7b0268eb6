package fleet.plugins.teamcity.workspace.output

import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.protocol.run.RunTask

import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.readText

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
