package fleet.plugins.teamcity.protocol

/**
 * A service message's attributes, as kept on the test node that the message started or described.
 */
class TeamCityAttributes(val attributes: Map<String, String>) {
  val locationHint: String?
    get() = attributes["locationHint"]
  val metainfo: String?
    get() = attributes["metainfo"]
}
