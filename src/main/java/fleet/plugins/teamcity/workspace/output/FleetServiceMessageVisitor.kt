/*
 * Turns TeamCity service messages from a test run into changes on a test tree. Suite and test
 * start messages create or update nodes, finish, ignore and failure messages set their status, and
 * output messages add text to nodes. Open suites are kept on a stack, and the top of that stack is
 * the parent of any message without a parentNodeId, so visit must get the messages in the order
 * they were emitted. A set of running test case ids grows on TestStarted and shrinks on finish,
 * ignore or failure. Text for a node that cannot be found goes to rootOutput as a blob.
 */
package fleet.plugins.teamcity.workspace.output

import fleet.common.run.api.test.LocalTestId
import fleet.common.run.api.test.TestComparisonData
import fleet.common.run.api.test.TestNodeEntity
import fleet.common.run.api.test.TestNodeType
import fleet.common.run.api.test.TestTreeEntity
import fleet.common.run.api.test.TestingState
import fleet.common.run.api.test.findNode
import fleet.common.run.api.test.findNodeOrNull
import fleet.kernel.change
import fleet.kernel.shared
import fleet.plugins.teamcity.common.teamCityAttributesKey
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.rpc.core.Blob
import fleet.workspace.run.api.test.TestNodeModifier
import fleet.workspace.run.api.test.addMetadata
import fleet.workspace.run.api.test.appendStderr
import fleet.workspace.run.api.test.appendStdout
import fleet.workspace.run.api.test.modify
import fleet.workspace.run.api.test.modifyTestNode

import jetbrains.buildServer.messages.serviceMessages.ServiceMessage
import jetbrains.buildServer.messages.serviceMessages.TestFailed
import jetbrains.buildServer.messages.serviceMessages.TestFinished
import jetbrains.buildServer.messages.serviceMessages.TestIgnored
import jetbrains.buildServer.messages.serviceMessages.TestStarted
import jetbrains.buildServer.messages.serviceMessages.TestStdErr
import jetbrains.buildServer.messages.serviceMessages.TestStdOut
import jetbrains.buildServer.messages.serviceMessages.TestSuiteFinished
import jetbrains.buildServer.messages.serviceMessages.TestSuiteStarted

import kotlinx.coroutines.channels.SendChannel

import java.util.LinkedList

internal class FleetServiceMessageVisitor(
  private val tree: TestTreeEntity,
  private val rootOutput: SendChannel<Blob>,
) {
  /**
   * Ids of suites that have started and not yet ended, innermost last; getParentId reads the top
   * of this stack.
   */
  private val currentSuiteIdStack = LinkedList<LocalTestId>()
  private val myRunningTestCaseIds: MutableSet<LocalTestId> = mutableSetOf()

  // The live set, which changes as tests start and finish.
  val runningTestCaseIds: Set<LocalTestId>
    get() = myRunningTestCaseIds

  suspend fun visit(message: ServiceMessage) {
    if (message is TestSuiteStarted) {
      val id: LocalTestId = getId(message)
      val parentId: LocalTestId = getParentId(message)
      updateOrCreateTestNode(id, parentId, TestNodeType.TEST_SUITE) {
        title = message.suiteName
        status = TestingState.RUNNING
        addMetadata(teamCityAttributesKey, TeamCityAttributes(message.getAttributes()), true)
      }
      // The push comes after the node is created, so the suite is not made its own parent, and
      // later messages without a parentNodeId land under it.
      currentSuiteIdStack.add(getId(message))
    }
    else if (message is TestSuiteFinished) {
      // An unmatched finish leaves the stack empty instead of throwing.
      if (!currentSuiteIdStack.isEmpty()) {
        currentSuiteIdStack.removeLast()
      }
      // If no node has this id, the root gets its status recomputed instead.
      val testNode: TestNodeEntity = tree.findNodeOrNull(getId(message)) ?: tree.root
      testNode.modify {
        // Only direct children count: any FAILED child wins, otherwise all SKIPPED gives SKIPPED,
        // otherwise SUCCEED. Children [SUCCEED, SKIPPED] give SUCCEED, and a suite with no
        // children gives SKIPPED because all() is true on an empty list.
        status = if (testNode.childNodes.any { it.status == TestingState.FAILED }) {
          TestingState.FAILED
        } else if (testNode.childNodes.all { it.status == TestingState.SKIPPED }) {
          TestingState.SKIPPED
        } else {
          TestingState.SUCCEED
        }
      }
    }
    else if (message is TestStarted) {
      val id = getId(message)
      val parentId: LocalTestId = getParentId(message)
      updateOrCreateTestNode(id, parentId, TestNodeType.TEST_CASE) {
        title = message.testName
        status = TestingState.RUNNING
        addMetadata(teamCityAttributesKey, TeamCityAttributes(message.getAttributes()), true)
      }
      myRunningTestCaseIds.add(getId(message))
    }
    else if (message is TestFinished) {
      val testNode: TestNodeEntity = tree.findNode(getId(message))
      testNode.modify {
        // A status set earlier by TestFailed or TestIgnored is kept; only a test still RUNNING
        // becomes SUCCEED.
        if (status == TestingState.RUNNING) {
          status = TestingState.SUCCEED
        }
        // A missing duration is stored as 0.
        duration = message.getTestDuration()?.toLong() ?: 0L
      }
      myRunningTestCaseIds.remove(getId(message))
    }
    else if (message is TestIgnored) {
      val testNode: TestNodeEntity = tree.findNode(getId(message))
      testNode.modify {
        status = TestingState.SKIPPED
      }
      myRunningTestCaseIds.remove(getId(message))
    }
    else if (message is TestFailed) {
      val testNode: TestNodeEntity = tree.findNode(getId(message))
      testNode.modify {
        status = TestingState.FAILED
        // The block ends with node, and the let below works on that value as it.
        node
      }.let {
        val failureMessage = message.getFailureMessage()
        if (!failureMessage.isNullOrBlank()) {
          it.appendStderr("$failureMessage\n")
        }
        // These file attributes are resolved against tree.runTask. When readFile returns null, the
        // text sent inside the message is used instead.
        val actualFile = message.getAttributes()["actualFile"]?.let { fileAddress(tree.runTask, it) }
        val expectedFile = message.getAttributes()["expectedFile"]?.let { fileAddress(tree.runTask, it) }
        val expected = if (expectedFile != null) {
          expectedFile.readFile() ?: message.getExpected()
        }
        else message.getExpected()
        val actual = if (actualFile != null) {
          actualFile.readFile() ?: message.getActual()
        }
        else message.getActual()
        // The comparison is printed and stored as metadata only when both sides are known. Labels
        // go to stdout and values go to stderr.
        if (expected != null && actual != null) {
          it.appendStdout( "Expected : ")
          it.appendStderr("$expected\n")
          it.appendStdout("Actual   : ")
          it.appendStderr("$actual\n")
          it.appendStdout( "\n")
          it.modify {
            addMetadata(TestComparisonData(expected = expected,
                                           actual = actual,
                                           expectedFile = expectedFile,
                                           actualFile = actualFile))
          }
        }
        val stacktrace = message.getStacktrace()
        if (stacktrace != null) {
          it.appendStderr(stacktrace)
        }
      }
      myRunningTestCaseIds.remove(getId(message))
    }
    else if (message is TestStdOut) {
      val testNode: TestNodeEntity = tree.findNode(getId(message))
      testNode.appendStdout(message.getStdOut())
    }
    else if (message is TestStdErr) {
      val testNode: TestNodeEntity = tree.findNode(getId(message))
      testNode.appendStderr(message.getStdErr())
    }
    else {
      // Messages that have no dedicated class are dispatched by their name.
      when (message.getMessageName()) {
        "rootName" -> {
          tree.root.modify {
            // A rootName message with no name attribute fails here.
            title = requireNotNull(message.getAttributes()["name"])
          }
          return
        }
        "suiteTreeStarted" -> {
          val testNode = tree.findNode(getParentId(message))
          testNode.modify {
            // This adds the child without first checking whether the id exists, unlike
            // updateOrCreateTestNode.
            addChild(
              getId(message),
              TestNodeType.TEST_SUITE) {
                val name = message.getAttributes()["name"]
                if (name != null) {
                  title = name
                }
                addMetadata(teamCityAttributesKey, TeamCityAttributes(message.getAttributes()))
              }
          }
          // suiteTreeEnded pops this entry. That pop has no emptiness check, so an unmatched
          // suiteTreeEnded makes LinkedList throw NoSuchElementException.
          currentSuiteIdStack.add(getId(message))
        }
        "suiteTreeNode" -> {
          val testNode = tree.findNode(getParentId(message))
          testNode.modify {
            addChild(
              getId(message),
              TestNodeType.TEST_CASE) {
                val name = message.getAttributes()["name"]
                if (name != null) {
                  title = name
                }
                addMetadata(teamCityAttributesKey, TeamCityAttributes(message.getAttributes()))
              }
          }
        }
        "suiteTreeEnded" -> {
          currentSuiteIdStack.removeLast()
        }
        "testCount" -> {
        }
        "enteredTheMatrix" -> {
        }
        "message" -> {
          val userMessage = message.getAttributes()["text"]
          if (userMessage != null) {
            // getId applies here as well, so a message without id attributes looks up the composed
            // id.
            val testNode = tree.findNodeOrNull(getId(message))
            if (testNode != null) {
              testNode.appendStdout(userMessage)
            }
            else {
              // The text is encoded as UTF-8 and sent as is, with no newline added.
              val blob = Blob(userMessage.encodeToByteArray())
              rootOutput.send(blob)
            }
          }
        }
        else -> {
          val logger = TeamCityMessagesProcessor.logger
          if (logger.isInfoEnabled) {
            logger.info("Unexpected test message: $message [${message.javaClass}]")
          }
        }
      }
    }
  }

  /**
   * The lookup and the insert run inside one change/shared block. An existing node gets the
   * modifier in place and parentId is ignored. Otherwise the node is added under parentId, which
   * must already exist.
   */
  private suspend fun updateOrCreateTestNode(
    id: LocalTestId,
    parentId: LocalTestId,
    type: TestNodeType,
    modifier: TestNodeModifier.() -> Unit,
  ) {
    change {
      shared {
        val node = tree.findNodeOrNull(id)
        if (node != null) {
          modifyTestNode(node, modifier)
        }
        else {
          val parentNode = tree.findNode(parentId)
          modifyTestNode(parentNode) {
            addChild(id, type) { modifier() }
          }
        }
      }
    }
  }

  private fun getId(message: ServiceMessage): LocalTestId {
    // The order is id, then nodeId, then the parent id plus "#" plus name. With no id attributes,
    // open suite "s1" and name "foo", this gives "s1#foo". With no name either, it gives
    // "s1#null".
    val id = message.getAttributes()["id"] ?: message.getAttributes()["nodeId"] ?: (getParentId(message).value + "#" + message.getAttributes()["name"])
    return LocalTestId(id)
  }

  private fun getParentId(message: ServiceMessage): LocalTestId {
    val parentNodeId = message.getAttributes()["parentNodeId"]
    if (parentNodeId != null) {
      // A parentNodeId of "0" stands for the tree root.
      return if (parentNodeId == "0") {
        tree.root.id
      }
      else {
        LocalTestId(parentNodeId)
      }
    }
    // With no parentNodeId, the innermost open suite is the parent, or the root if no suite is
    // open.
    return currentSuiteIdStack.lastOrNull() ?: tree.root.id
  }
}
