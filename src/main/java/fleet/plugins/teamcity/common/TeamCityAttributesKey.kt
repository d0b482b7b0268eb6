/*
 * Names the metadata key under which a test node keeps the attributes of its service message.
 */
package fleet.plugins.teamcity.common

import fleet.common.run.api.test.TestNodeMetadataKey
import fleet.plugins.teamcity.protocol.TeamCityAttributes

val teamCityAttributesKey: TestNodeMetadataKey<TeamCityAttributes> = TestNodeMetadataKey("teamCityAttributes")
