/*
 * Registers the TeamCityMessagesProcessor entity schema with a SchemaBuilder and returns a factory
 * holding its attribute ids. It lists the supertypes, binds the processor's overriding properties
 * to attributes declared for order, type and shouldProcess, and declares its own
 * assignRawOutputToTests attribute. Only then does it look up all four ids for
 * TeamCityMessagesProcessorGeneratedSchema. Those final lookups must follow the declaration,
 * because each one asserts non-null.
 */
package fleet.plugins.teamcity.workspace.output

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute_fnNvajE
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.AbstractTestOutputProcessor

internal object TeamCityMessagesProcessorGeneratedRegistrar : SchemaRegistrar {
  override fun SchemaBuilder.registerSchema(): EntityFactory {
    // Supertypes are registered first, from the most general type to the concrete class, before
    // any attribute work.
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, RunTaskOutputProcessor::class)
    RTsuperclass(this, AbstractTestOutputProcessor::class)
    RTsuperclass(this, TeamCityMessagesProcessor::class)
    // A null lookup means the attribute is not declared yet, so nothing is bound for this
    // property. This lookup runs before the declaration below.
    val assignRawOutputToTestsAttrId0 = RTfindAttribute(this, TeamCityMessagesProcessor::assignRawOutputToTests)
    if (assignRawOutputToTestsAttrId0 != null) {
      RTaddPropertyToAttribute(this, assignRawOutputToTestsAttrId0, TeamCityMessagesProcessor::assignRawOutputToTests)
    }
    // The id is found through the base RunTaskOutputProcessor property and then bound to the
    // override, so both properties map to one attribute.
    val orderAttrId0 = RTfindAttribute(this, RunTaskOutputProcessor::order)
    if (orderAttrId0 != null) {
      RTaddPropertyToAttribute(this, orderAttrId0, TeamCityMessagesProcessor::order)
    }

    // The star projection is required because AbstractTestOutputProcessor is generic.
    val shouldProcessAttrId0 = RTfindAttribute(this, AbstractTestOutputProcessor<*>::shouldProcess)
    if (shouldProcessAttrId0 != null) {
      RTaddPropertyToAttribute(this, shouldProcessAttrId0, TeamCityMessagesProcessor::shouldProcess)
    }

    val typeAttrId0 = RTfindAttribute(this, RunTaskOutputProcessor::type)
    if (typeAttrId0 != null) {
      RTaddPropertyToAttribute(this, typeAttrId0, TeamCityMessagesProcessor::type)
    }

    // This is the only attribute this class declares, keyed by its fully qualified property name.
    RTdeclareAttribute_fnNvajE(this, TeamCityMessagesProcessor::assignRawOutputToTests, "fleet.plugins.teamcity.workspace.output.TeamCityMessagesProcessor/assignRawOutputToTests", RTSchemaConstructor(false, false, false, false, false, false, true, false, ))
    // Each `!!` here throws NullPointerException if that attribute was never declared.
    val orderAttr = RTfindAttribute(this, RunTaskOutputProcessor::order)!!
    val typeAttr = RTfindAttribute(this, RunTaskOutputProcessor::type)!!
    val shouldProcessAttr = RTfindAttribute(this, AbstractTestOutputProcessor<*>::shouldProcess)!!
    val assignRawOutputToTestsAttr = RTfindAttribute(this, TeamCityMessagesProcessor::assignRawOutputToTests)!!
    return TeamCityMessagesProcessorGeneratedSchema(orderAttr = orderAttr, typeAttr = typeAttr, shouldProcessAttr = shouldProcessAttr, assignRawOutputToTestsAttr = assignRawOutputToTestsAttr)
  }
}
