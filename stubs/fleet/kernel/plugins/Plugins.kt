// Stand-in for the host's plug-in API: a plug-in loads into a ContributionScope, which keeps what
// it contributes in memory for the host to look up.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTSchemaConstructor
import com.jetbrains.rhizomedb.impl.RTdeclareAttribute_fnNvajE
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.test.AbstractTestOutputProcessor
import kotlin.reflect.KClass

interface Plugin<T> {
  val key: Key<T>

  fun ContributionScope.load(pluginScope: PluginScope): T

  interface Key<T>
}

class PluginScope

class ContributionScope {
  val contributions = mutableListOf<Any>()

  /**
   * Creates an entity through its class's generated registrar and schema, applies [init] and keeps
   * the entity as a contribution.
   */
  fun <T : Entity> new(entityClass: KClass<T>, init: T.() -> Unit): T {
    val factory = factories.getOrPut(entityClass) {
      val registrar = Class.forName(entityClass.java.name + "GeneratedRegistrar").getField("INSTANCE").get(null) as SchemaRegistrar
      with(registrar) { SchemaBuilder().registerSchema() }
    }
    val entity = entityClass.java.cast(factory.create(++lastEid, false)).apply(init)
    contributions += entity
    return entity
  }

  companion object {
    private val factories = HashMap<KClass<*>, EntityFactory>()
    private var lastEid = 0

    init {
      // The host declares its own attributes before any plug-in's registrar runs.
      val host = SchemaBuilder()
      RTdeclareAttribute_fnNvajE(host, RunTaskOutputProcessor::order, "RunTaskOutputProcessor/order", RTSchemaConstructor())
      RTdeclareAttribute_fnNvajE(host, RunTaskOutputProcessor::type, "RunTaskOutputProcessor/type", RTSchemaConstructor())
      RTdeclareAttribute_fnNvajE(host, AbstractTestOutputProcessor<*>::shouldProcess, "AbstractTestOutputProcessor/shouldProcess", RTSchemaConstructor())
    }
  }
}
