// Stand-in for the host's kernel: a change runs its block at once on the in-memory state.
package fleet.kernel

object ChangeScope

suspend fun <T> change(block: ChangeScope.() -> T): T = ChangeScope.block()

fun <T> ChangeScope.shared(block: () -> T): T = block()
