/*
 * Drives the TeamCity tools end to end. Each test registers them into a fresh ContributionScope
 * for one task type, feeds strings as output blobs through the single registered processor, and
 * checks the console output and test tree it returns. Nodes are found by LocalTestId, whose values
 * join the suite and test names under root with '#'. The cases cover registration, tree building,
 * failure data, the routing of output and raw lines, the suite-tree preview, the matcher, the
 * replacer's id fallback and line splitting across blobs.
 */
package fleet.plugins.teamcity.workspace

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestComparisonData
import fleet.common.run.api.test.TestingState
import fleet.common.run.api.test.findNode
import fleet.common.run.api.test.testComparisonDataKey
import fleet.kernel.plugins.ContributionScope
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.plugins.teamcity.workspace.output.TeamCityMessagesProcessor
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.rpc.core.Blob
import fleet.workspace.run.api.OutputProcessingResult
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.outputProcessorsFor
import fleet.workspace.run.api.test.testNodeReplacerFor
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class TeamCityTestWorkspaceToolsTest {
  private val taskType = TaskType("test")

  /**
   * By default, raw lines stay on the console, no id is resolved, and the matcher accepts every
   * task.
   */
  private fun register(
    assignRawOutputToTests: Boolean = false,
    idResolver: (TeamCityAttributes) -> String? = { null },
    matcher: suspend (RunTask) -> Boolean = { true },
  ) = ContributionScope().apply {
    withTeamCityTestWorkspaceTools(taskType) {
      testOutputParser(assignRawOutputToTests, matcher)
      testNodeReplacer(idResolver)
    }
  }

  /**
   * Each string becomes its own blob, so a test can split a line across blobs. The directory is
   * where file attributes such as expectedFile are resolved.
   */
  private fun run(vararg blobs: String, scope: ContributionScope = register(), directory: Path = Path.of(".")): OutputProcessingResult = runBlocking {
    val output = RunOutput(blobs.map { Blob(it.encodeToByteArray()) })
    scope.outputProcessorsFor(taskType).single().processOutput(RunTask(taskType, directory), output)
  }

  /**
   * The console is everything the processor sent on, joined in order.
   */
  private val OutputProcessingResult.console get() = output.blobs.joinToString("") { it.bytes.decodeToString() }

  /**
   * findNode throws when no node has the id, so a wrong id fails the test.
   */
  private fun OutputProcessingResult.node(id: String) = tree!!.findNode(LocalTestId(id))

  @Test
  fun `testOutputParser registers one processor per task type, none without task types`() {
    val matcher: suspend (RunTask) -> Boolean = { false }
    val types = listOf(TaskType("a"), TaskType("b"))
    // Two task types must give two processors, in the same order, sharing the one matcher instance
    // (checked with === below).
    val scope = ContributionScope().apply { withTeamCityTestWorkspaceTools(*types.toTypedArray()) { testOutputParser(true, matcher) } }
    val processors = scope.contributions.filterIsInstance<TeamCityMessagesProcessor>()
    assertEquals(types, processors.map { it.type })
    assertTrue(processors.all { it.assignRawOutputToTests && it.shouldProcess === matcher })

    // With an empty vararg, the forEach loops in both builder calls run zero times, so nothing is
    // contributed.
    val none = ContributionScope().apply { withTeamCityTestWorkspaceTools { testOutputParser(); testNodeReplacer() } }
    assertTrue(none.contributions.isEmpty())
  }

  @Test
  fun `suites and tests build the tree with their statuses and durations`() {
    // The rootName message retitles the root. Both the Failed and Passed suites hold a test named
    // pass, told apart by their suite in the id. The asserts expect a suite to be FAILED when a
    // child failed and SKIPPED when its only test was ignored.
    val result = run("""
      ##teamcity[rootName name='Run']
      ##teamcity[testSuiteStarted name='Failed']
      ##teamcity[testStarted name='pass']
      ##teamcity[testFinished name='pass' duration='7']
      ##teamcity[testStarted name='fail']
      ##teamcity[testFailed name='fail']
      ##teamcity[testFinished name='fail']
      ##teamcity[testSuiteFinished name='Failed']
      ##teamcity[testSuiteStarted name='Skipped']
      ##teamcity[testStarted name='ignored']
      ##teamcity[testIgnored name='ignored']
      ##teamcity[testFinished name='ignored']
      ##teamcity[testSuiteFinished name='Skipped']
      ##teamcity[testSuiteStarted name='Passed']
      ##teamcity[testStarted name='pass']
      ##teamcity[testFinished name='pass']
      ##teamcity[testSuiteFinished name='Passed']
    """.trimIndent())
    val root = result.tree!!.root
    assertEquals("Run", root.title)
    assertEquals(listOf("Failed" to TestingState.FAILED, "Skipped" to TestingState.SKIPPED, "Passed" to TestingState.SUCCEED),
                 root.childNodes.map { it.title to it.status })
    assertEquals(TestingState.SUCCEED to 7L, result.node("root#Failed#pass").let { it.status to it.duration })
    // A testFinished without a duration attribute leaves the duration at 0.
    assertEquals(TestingState.FAILED to 0L, result.node("root#Failed#fail").let { it.status to it.duration })
    assertEquals(TestingState.SKIPPED, result.node("root#Skipped#ignored").status)
  }

  @Test
  fun `a failure writes its message and stack trace and keeps expected and actual, read from files where it can`(@TempDir directory: Path) {
    Files.writeString(directory.resolve("expected.txt"), "from file")
    // For the files test, expected.txt exists, so its contents replace the inline expected 'x'.
    // missing.txt does not exist, so the inline actual 'b' is kept, yet both paths are recorded.
    val result = run("""
      ##teamcity[testStarted name='inline']
      ##teamcity[testFailed name='inline' message='boom' details='at Test.kt:1' expected='a' actual='b']
      ##teamcity[testStarted name='files']
      ##teamcity[testFailed name='files' expectedFile='expected.txt' actualFile='missing.txt' expected='x' actual='b']
    """.trimIndent(), directory = directory)
    val inline = result.node("root#inline")
    // The failure text on stderr is message, expected, actual and details, joined by newlines.
    assertEquals("boom\na\nb\nat Test.kt:1", inline.stderr.toString())
    assertEquals(TestComparisonData("a", "b", null, null), inline.metadata[testComparisonDataKey])
    assertEquals(TestComparisonData("from file", "b", directory.resolve("expected.txt"), directory.resolve("missing.txt")),
                 result.node("root#files").metadata[testComparisonDataKey])
  }

  @Test
  fun `test output goes to its test and a message to the node it names, else to the console`() {
    // The |n escape decodes to a newline. A message that carries a nodeId is appended to that
    // node's stdout with no newline added.
    val result = run("""
      ##teamcity[testStarted name='t']
      ##teamcity[testStdOut name='t' out='hello|n']
      ##teamcity[testStdErr name='t' out='oops|n']
      ##teamcity[message text='to t' nodeId='root#t']
      ##teamcity[message text='to console|n']
    """.trimIndent())
    assertEquals("hello\nto t", result.node("root#t").stdout.toString())
    assertEquals("oops\n", result.node("root#t").stderr.toString())
    // Only the message without a nodeId reaches the console.
    assertEquals("to console\n", result.console)
  }

  @Test
  fun `raw output goes to the single running test, else the innermost running suite, else the console`() {
    // After trimIndent, every raw line keeps its newline except after, which has none.
    val output = """
      before
      ##teamcity[testSuiteStarted name='S']
      ##teamcity[testStarted name='a']
      to a
      ##teamcity[testStarted name='b']
      to S
      ##teamcity[testFinished name='a']
      ##teamcity[testFinished name='b']
      ##teamcity[testSuiteFinished name='S']
      after
    """.trimIndent()
    // before and after come while no test runs, so they stay on the console. to a comes while only
    // a runs, so it goes to a. to S comes while a and b both run, so it falls to their suite S.
    val assigned = run(output, scope = register(assignRawOutputToTests = true))
    assertEquals("before\nafter", assigned.console)
    assertEquals("to a\n", assigned.node("root#S#a").stdout.toString())
    assertEquals("to S\n", assigned.node("root#S").stdout.toString())

    val unassigned = run(output)
    // Without the flag, every raw line stays on the console and the tests' stdout stays empty.
    assertEquals("before\nto a\nto S\nafter", unassigned.console)
    assertEquals("", unassigned.node("root#S#a").stdout.toString())
  }

  @Test
  fun `the suite-tree preview builds the tree and the run updates its nodes`() {
    // The trailing newline ends the last preview line inside its own blob. Without it, that line
    // would be joined with the first line of the next blob passed to run.
    val preview = """
      ##teamcity[suiteTreeStarted name='S']
      ##teamcity[suiteTreeNode name='t']
      ##teamcity[suiteTreeEnded name='S']
    """.trimIndent() + "\n"
    val previewed = run(preview)
    // Preview nodes carry titles but no status until the run reports them.
    assertEquals(listOf("S" to null), previewed.tree!!.root.childNodes.map { it.title to it.status })
    assertEquals("t", previewed.node("root#S#t").title)

    val result = run(preview, """
      ##teamcity[testSuiteStarted name='S']
      ##teamcity[testStarted name='t']
      ##teamcity[testFinished name='t']
      ##teamcity[testSuiteFinished name='S']
    """.trimIndent())
    // single() shows the run reused the previewed suite node instead of adding a second one.
    val suite = result.tree!!.root.childNodes.single()
    assertEquals(TestingState.SUCCEED, suite.status)
    assertEquals(listOf(TestingState.SUCCEED), suite.childNodes.map { it.status })
  }

  @Test
  fun `a task that the matcher refuses passes its output through`() {
    val output = RunOutput(listOf(Blob("##teamcity[testStarted name='t']\n".encodeToByteArray())))
    val result = runBlocking {
      register(matcher = { false }).outputProcessorsFor(taskType).single().processOutput(RunTask(taskType, Path.of(".")), output)
    }
    // A refused task gets back the very same RunOutput object, and no tree is built.
    assertSame(output, result.output)
    assertNull(result.tree)
  }

  @Test
  fun `the replacer gives the resolved id, else location hint and metainfo, else null`() {
    // The resolver takes the custom stableId attribute as the id and gives null when it is absent.
    val scope = register(idResolver = { it.attributes["stableId"] })
    val result = run("""
      ##teamcity[testStarted name='resolved' stableId='X' locationHint='l']
      ##teamcity[testStarted name='hinted' locationHint='file://T' metainfo='/m']
      ##teamcity[testStarted name='bare']
    """.trimIndent(), scope = scope)
    val replacer = scope.testNodeReplacerFor(taskType)!!
    assertEquals(listOf("X", "file://T/m", null, null),
                 listOf("root#resolved", "root#hinted", "root#bare", "root").map { replacer.getRunIndependentIdentifier(result.node(it)) })
  }

  @Test
  fun `the extractor joins a message split across blobs, flushes the last line and passes a malformed message on`() {
    // The first blob ends mid-message and the second completes it. name='u] has an unclosed quote,
    // so it fails to parse and goes to the console as raw bytes. The third blob has no newline and
    // is only handled when the final line is flushed, which still yields duration 5.
    val result = run("##teamcity[testStarted na", "me='t']\n##teamcity[testStarted name='u]\n",
                     "##teamcity[testFinished name='t' duration='5']")
    assertEquals(TestingState.SUCCEED to 5L, result.node("root#t").let { it.status to it.duration })
    assertEquals("##teamcity[testStarted name='u]\n", result.console)
  }
}
