/*
 * Registers TeamCity test tooling for each given task type: an anonymous context is handed to the
 * caller's builder, and its calls add one output processor and one identifier-based node replacer
 * per task type. The replacer reads TeamCity attributes from a node's metadata to derive an
 * identifier that does not depend on the run.
 */
package fleet.plugins.teamcity.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.common.run.api.test.TestNodeEntity
import fleet.plugins.teamcity.common.teamCityAttributesKey
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.plugins.teamcity.workspace.output.TeamCityMessagesProcessor
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.workspace.run.api.test.IdentifierBasedTestNodeReplacer
import fleet.workspace.run.api.test.testNodeReplacer

fun ContributionScope.withTeamCityTestWorkspaceTools(vararg taskTypes: TaskType, builder: TeamCityTestWorkspaceToolsContext.() -> Unit) {
  object : TeamCityTestWorkspaceToolsContext {
    override fun testOutputParser(assignRawOutputToTests: Boolean, matcher: suspend (RunTask) -> Boolean) {
      taskTypes.forEach {
        new(TeamCityMessagesProcessor::class) {
          shouldProcess = matcher
          this.assignRawOutputToTests = assignRawOutputToTests
          type = it
        }
      }
    }

    override fun testNodeReplacer(idResolver: (TeamCityAttributes) -> String?) {
      taskTypes.forEach {
        testNodeReplacer(it) {
          object : IdentifierBasedTestNodeReplacer {
            override fun getRunIndependentIdentifier(node: TestNodeEntity): String? {
              val attributes = node.metadata[teamCityAttributesKey]
              // Without a resolved id, the location hint plus metainfo serves as the identifier
              return attributes?.let {
                // Example: with no resolved id, locationHint "a" and null metainfo give "a"; if
                // both are null the result is "", which is blank, so null is returned.
                idResolver(attributes) ?: ((attributes.locationHint ?: "") + (attributes.metainfo ?: "")).takeIf { it.isNotBlank() }
              }
            }
          }
        }
      }
    }

  }.builder()
}
