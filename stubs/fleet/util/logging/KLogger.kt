// Stand-in for the host's logging: hands on to java.util.logging.
package fleet.util.logging

import java.util.logging.Level
import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  val isInfoEnabled: Boolean get() = logger.isLoggable(Level.INFO)

  fun info(message: String) = logger.info(message)
}

object KLoggers {
  fun logger(owner: KClass<*>): KLogger = KLogger(Logger.getLogger(owner.java.name))
}
