// Stand-in for the host's entity database API: entities are plain objects in memory.
package com.jetbrains.rhizomedb

typealias EID = Int

interface Entity

interface LegacyEntity : Entity
