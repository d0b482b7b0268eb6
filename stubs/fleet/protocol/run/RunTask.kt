// Stand-in for the host's run protocol: a task's type and the directory it runs in.
package fleet.protocol.run

import java.nio.file.Path

data class TaskType(val id: String)

data class RunTask(val type: TaskType, val directory: Path)
