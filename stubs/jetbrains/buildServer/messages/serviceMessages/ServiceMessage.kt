// Stand-in for the service-message library: parses one `##teamcity[...]` line, in the form
// `##teamcity[name 'value']` or `##teamcity[name key='value' ...]`, into a message.
package jetbrains.buildServer.messages.serviceMessages

open class ServiceMessage(
  private val messageName: String,
  private val messageAttributes: Map<String, String>,
  private val argument: String?,
) {
  fun getMessageName(): String = messageName

  fun getAttributes(): Map<String, String> = messageAttributes

  override fun toString(): String {
    val arguments = argument?.let { " '${escape(it)}'" } ?: messageAttributes.entries.joinToString("") { " ${it.key}='${escape(it.value)}'" }
    return "$PREFIX$messageName$arguments]"
  }

  companion object {
    private const val PREFIX = "##teamcity["
    /**
     * Only these escapes and |0xNNNN are known to this stub, so a value using |x, |l or |p makes
     * the whole message unparsable here. TeamCity's service-message format maps those three to the
     * next-line, line-separator and paragraph-separator characters.
     */
    private val ESCAPES = mapOf('\'' to '\'', 'n' to '\n', 'r' to '\r', '|' to '|', '[' to '[', ']' to ']')

    private fun escape(value: String): String = buildString {
      for (c in value) {
        val code = ESCAPES.entries.firstOrNull { it.value == c }?.key
        if (code != null) append('|').append(code) else append(c)
      }
    }

    /**
     * The message in [text], or null when [text] is not a well-formed message.
     */
    fun parse(text: String): ServiceMessage? {
      if (!text.startsWith(PREFIX) || !text.endsWith("]")) return null
      val body = text.substring(PREFIX.length, text.length - 1)
      var i = 0

      fun readName(): String? {
        val start = i
        while (i < body.length && (body[i].isLetterOrDigit() || body[i] in "_.:-")) i++
        return body.substring(start, i).ifEmpty { null }
      }

      fun skipSpaces(): Boolean {
        val start = i
        while (i < body.length && body[i].isWhitespace()) i++
        return i > start || i == body.length
      }

      fun readValue(): String? {
        if (body.getOrNull(i) != '\'') return null
        val value = StringBuilder()
        while (true) {
          val c = body.getOrNull(++i) ?: return null
          when (c) {
            '\'' -> break
            '|' -> {
              val code = body.getOrNull(++i) ?: return null
              if (code == '0' && body.getOrNull(i + 1) == 'x') {
                val hex = body.substring(i + 2, minOf(i + 6, body.length))
                if (hex.length < 4 || hex.any { Character.digit(it, 16) < 0 }) return null
                value.append(hex.toInt(16).toChar())
                i += 5
              }
              else {
                value.append(ESCAPES[code] ?: return null)
              }
            }
            else -> value.append(c)
          }
        }
        i++
        return value.toString()
      }

      val name = readName() ?: return null
      if (!skipSpaces()) return null
      val attributes = LinkedHashMap<String, String>()
      var argument: String? = null
      if (body.getOrNull(i) == '\'') {
        argument = readValue() ?: return null
        skipSpaces()
      }
      else {
        while (i < body.length) {
          val key = readName() ?: return null
          if (body.getOrNull(i++) != '=') return null
          attributes[key] = readValue() ?: return null
          if (!skipSpaces()) return null
        }
      }
      if (i < body.length) return null
      return when (name) {
        "testSuiteStarted" -> TestSuiteStarted(attributes, argument)
        "testSuiteFinished" -> TestSuiteFinished(attributes, argument)
        "testStarted" -> TestStarted(attributes, argument)
        "testFinished" -> TestFinished(attributes, argument)
        "testIgnored" -> TestIgnored(attributes, argument)
        "testFailed" -> TestFailed(attributes, argument)
        "testStdOut" -> TestStdOut(attributes, argument)
        "testStdErr" -> TestStdErr(attributes, argument)
        else -> ServiceMessage(name, attributes, argument)
      }
    }
  }
}

class TestSuiteStarted(attributes: Map<String, String>, argument: String?) : ServiceMessage("testSuiteStarted", attributes, argument) {
  val suiteName: String get() = getAttributes()["name"].orEmpty()
}

class TestSuiteFinished(attributes: Map<String, String>, argument: String?) : ServiceMessage("testSuiteFinished", attributes, argument)

class TestStarted(attributes: Map<String, String>, argument: String?) : ServiceMessage("testStarted", attributes, argument) {
  val testName: String get() = getAttributes()["name"].orEmpty()
}

class TestFinished(attributes: Map<String, String>, argument: String?) : ServiceMessage("testFinished", attributes, argument) {
  /** The duration in milliseconds, or null when missing. */
  fun getTestDuration(): Int? = getAttributes()["duration"]?.toIntOrNull()
}

class TestIgnored(attributes: Map<String, String>, argument: String?) : ServiceMessage("testIgnored", attributes, argument)

class TestFailed(attributes: Map<String, String>, argument: String?) : ServiceMessage("testFailed", attributes, argument) {
  fun getFailureMessage(): String? = getAttributes()["message"]

  fun getStacktrace(): String? = getAttributes()["details"]

  fun getExpected(): String? = getAttributes()["expected"]

  fun getActual(): String? = getAttributes()["actual"]
}

class TestStdOut(attributes: Map<String, String>, argument: String?) : ServiceMessage("testStdOut", attributes, argument) {
  fun getStdOut(): String = getAttributes()["out"].orEmpty()
}

class TestStdErr(attributes: Map<String, String>, argument: String?) : ServiceMessage("testStdErr", attributes, argument) {
  fun getStdErr(): String = getAttributes()["out"].orEmpty()
}
