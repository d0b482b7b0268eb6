package fleet.plugins.teamcity.workspace.output

import fleet.rpc.core.Blob

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage

import java.io.ByteArrayOutputStream

/**
 * Cuts a task's output into lines: a line that is a service message goes to [onMessage], any other
 * line to [onRawOutput]. An unfinished last line is held until the rest arrives or [flush] is called.
 */
class TeamCityMessagesExtractor(
  private val onMessage: suspend (ServiceMessage) -> Unit,
  private val onRawOutput: suspend (Blob) -> Unit,
) {
  private val line = ByteArrayOutputStream()

  suspend fun process(blob: Blob) {
    val bytes = blob.bytes
    var start = 0
    for (i in bytes.indices) {
      if (bytes[i] == '\n'.code.toByte()) {
        line.write(bytes, start, i + 1 - start)
        start = i + 1
        flush()
      }
    }
    line.write(bytes, start, bytes.size - start)
  }

  suspend fun flush() {
    if (line.size() == 0) return
    val bytes = line.toByteArray()
    line.reset()
    val message = ServiceMessage.parse(bytes.decodeToString().trim())
    if (message != null) {
      onMessage(message)
    }
    else {
      onRawOutput(Blob(bytes))
    }
  }
}
