/*
 * Runs the startup activities, the local lobby server and the lobby settings against stub
 * projects. The lobby test relies on start keeping a server that is already running, so a second
 * start yields the same URI, and on getServerUri starting a server itself.
 */
package com.intellij.cwm.startup

import com.intellij.cwm.core.host.licensing.LocalLobbyServerService
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.cwm.plugin.options.LobbyServerUrl
import com.intellij.idea.runStartupActivities
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.ILoggerFactory
import com.jetbrains.rd.util.Statics
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.concurrent.TimeUnit

class CodeWithMeStartupActivityTest {
  @Test
  fun `the startup activity stops at the availability check while unlicensed`() {
    runStartupActivities(Project())
    // No logger factory has been pushed, which shows that the activity returned before setting one
    // up.
    assertNull(Statics.of(ILoggerFactory::class).get())
  }

  @Test
  fun `the local lobby server answers at its URI, started or not`() {
    val started = LocalLobbyServerService.getInstance(Project())
    started.start("localhost", 0)
    val uri = serverUri(started)
    started.start("localhost", 0)
    assertEquals(uri, serverUri(started))
    assertEquals(200, status(uri))

    // A fresh project's service was never started, so getServerUri starts one on a free localhost
    // port.
    assertEquals(200, status(serverUri(LocalLobbyServerService.getInstance(Project()))))
  }

  @Test
  fun `a lobby URL set to the properties becomes the current configuration`() {
    val settings = CodeWithMeSystemSettings()
    settings.setLobbyUrlToPropertiesComponent(URL("https://other.invalid/"))
    assertEquals(LobbyServerConfiguration.Public(LobbyServerUrl("https://other.invalid/", true)), settings.currentConfig.value)
  }

  /**
   * Waits at most 10 seconds for the URI, and a timeout fails the test.
   */
  private fun serverUri(service: LocalLobbyServerService) = service.getServerUri().toCompletableFuture().get(10, TimeUnit.SECONDS)

  private fun status(uri: URI) = (uri.toURL().openConnection() as HttpURLConnection).responseCode
}
