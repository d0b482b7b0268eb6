// Stand-in for the host's entity database API: the schema calls that generated registrars and
// entity classes make. Attributes are ids in one in-memory table; an entity keeps its own values.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class BaseEntity(eid: EID, entityClass: KClass<*>, initialized: Boolean) : Entity {
  internal val values = HashMap<Long, Any?>()
}

fun BaseEntity.RTget(attribute: Long): Any? = values[attribute]

fun BaseEntity.RTset(attribute: Long, value: Any?) {
  values[attribute] = value
}

interface EntityFactory {
  fun create(eid: EID, initialized: Boolean): Entity
}

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class SchemaBuilder

class RTSchemaConstructor(vararg flags: Boolean)

private object Attributes {
  val byIdent = HashMap<String, Long>()
  val byProperty = HashMap<KProperty1<*, *>, Long>()
}

// An entity's supertypes are its Kotlin supertypes here, so there is nothing to record.
fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) = Unit

/**
 * The id of the attribute bound to [property], or null while it is not declared.
 */
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty1<*, *>): Long? = Attributes.byProperty[property]

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Long, property: KProperty1<*, *>) {
  Attributes.byProperty[property] = attribute
}

fun RTdeclareAttribute_fnNvajE(builder: SchemaBuilder, property: KProperty1<*, *>, ident: String, schema: RTSchemaConstructor) {
  Attributes.byProperty[property] = Attributes.byIdent.getOrPut(ident) { Attributes.byIdent.size + 1L }
}
