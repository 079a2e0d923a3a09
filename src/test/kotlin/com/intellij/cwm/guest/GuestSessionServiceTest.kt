/*
 * Drives guest sessions through the stub host's helpers and checks the reports that reach the join
 * link, and also tests the retry helper. Each guest test starts a session, joins guests in a
 * shared scope and calls awaitLaunched after the joins and again after the leaves, so that the
 * launched work has finished before the reports are read.
 */
package com.intellij.cwm.guest

import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.idea.awaitLaunched
import com.intellij.idea.join
import com.intellij.idea.leave
import com.intellij.idea.startSession
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.TransportType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class GuestSessionServiceTest {
  private val project = Project()
  private val scope = CoroutineScope(SupervisorJob())

  @Test
  fun `guests joining and leaving are reported to the permission model`() {
    val joinLink = startSession(project, "EDIT")
    val alice = join(project, scope, "alice", TransportType.DIRECT)
    val bob = join(project, scope, "bob", TransportType.RELAY)
    awaitLaunched(scope)
    leave(project, bob, kicked = true)
    leave(project, alice, kicked = false)
    awaitLaunched(scope)

    val (aliceReports, bobReports) = listOf("alice", "bob").map { name -> joinLink.reports.filter { it.userSubject == "$name@example.org" } }
    for ((reports, transport) in listOf(aliceReports to "DIRECT", bobReports to "RELAY")) {
      assertEquals(listOf("connected", "disconnected"), reports.map { it.event })
      assertTrue(reports.all { it.transport == transport && it.installId != null })
      // A single distinct install-id and moniker pair means the connect and disconnect reports
      // name the same client.
      assertEquals(1, reports.map { it.installId to it.moniker }.distinct().size)
      assertTrue(reports[1].durationMillis!! >= 0)
    }
    assertNotEquals(aliceReports[0].moniker, bobReports[0].moniker)
    // Bob was kicked and alice left on her own, so their disconnect reasons must differ.
    assertNotEquals(aliceReports[1].reason, bobReports[1].reason)
  }

  @Test
  fun `nothing is reported without a session id or a shared permission`() {
    val joinLink = startSession(project, "EDIT")
    // With the session id cleared after the start, only the connect report is expected and the
    // disconnect goes unreported.
    BackendJoinLinkManager.getInstance(project).currentSessionId = null
    val guest = join(project, scope, "carol", TransportType.DIRECT)
    awaitLaunched(scope)
    leave(project, guest, kicked = false)
    awaitLaunched(scope)
    assertEquals(listOf("connected"), joinLink.reports.map { it.event })

    // This link shares no permission, so it has no model provider, and its report list is expected
    // to stay empty.
    val sharesNothing = startSession(project, null)
    leave(project, join(project, scope, "dave", TransportType.RELAY), kicked = false)
    awaitLaunched(scope)
    assertEquals(emptyList<Any>(), sharesNothing.reports)
  }

  @Test
  fun `retries until a try succeeds and throws the last failure after all tries`() = runBlocking {
    var tries = 0
    // Worked example: tries 1 and 2 throw, with waits of 100 ms and then 200 ms, and the final try
    // returns "third".
    assertEquals("third", withExponentialRetry(2.0, 3) { if (++tries < 3) error("try $tries") else "third" })

    tries = 0
    // With 2 attempts, try 1 fails and waits 100 ms, and the exception from the last try escapes
    // as thrown, giving the message "try 2".
    val failure = assertThrows<IllegalStateException> { runBlocking { withExponentialRetry(2.0, 2) { error("try ${++tries}") } } }
    assertEquals("try 2", failure.message)
    assertEquals(2, tries)
  }
}
