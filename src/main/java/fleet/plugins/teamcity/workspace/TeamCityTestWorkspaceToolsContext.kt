/*
 * Declares the builder's two registrations; defaults match every task and resolve no id, leaving
 * the hint-plus-metainfo fallback.
 */
package fleet.plugins.teamcity.workspace

import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask

interface TeamCityTestWorkspaceToolsContext {
  fun testOutputParser(
    assignRawOutputToTests: Boolean = false,
    matcher: suspend (task: RunTask) -> Boolean = { true },
  )

  fun testNodeReplacer(
    idResolver: (TeamCityAttributes) -> String? = { null }
  )
}
