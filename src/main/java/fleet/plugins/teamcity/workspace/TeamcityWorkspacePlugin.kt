/*
 * Declares a plugin keyed by its own companion object, whose load contributes nothing to the
 * scope.
 */
package fleet.plugins.teamcity.workspace

import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope

class TeamcityWorkspacePlugin : Plugin<Unit> {

  override val key: Plugin.Key<Unit> = Companion

  companion object : Plugin.Key<Unit>

  override fun ContributionScope.load(pluginScope: PluginScope) = Unit

}
