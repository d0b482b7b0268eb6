/*
 * Holds the four attribute ids resolved at registration. As an EntityFactory, it builds
 * TeamCityMessagesProcessorGeneratedImpl instances.
 */
package fleet.plugins.teamcity.workspace.output

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

internal class TeamCityMessagesProcessorGeneratedSchema(
  val orderAttr: Long,
  val typeAttr: Long,
  val shouldProcessAttr: Long,
  val assignRawOutputToTestsAttr: Long,

  ) : EntityFactory {
  override fun create(eid: EID, initialized: Boolean): Entity {
    // Every created entity receives this same schema object.
    return TeamCityMessagesProcessorGeneratedImpl(eid = eid, initialized = initialized, entitySchema = this)
  }
}
