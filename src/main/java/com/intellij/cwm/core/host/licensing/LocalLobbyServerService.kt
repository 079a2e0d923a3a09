package com.intellij.cwm.core.host.licensing

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage

/** The local lobby server of a project: an HTTP server that answers on host:port. */
class LocalLobbyServerService {
  private val serverUri = CompletableFuture<URI>()

  /** Starts the server on host:port, port 0 meaning a free one; a running server is kept. */
  @Synchronized
  fun start(host: String, port: Int) {
    if (serverUri.isDone) return
    val httpServer = HttpServer.create(InetSocketAddress(host, port), 0)
    httpServer.createContext("/") { exchange ->
      exchange.sendResponseHeaders(200, -1)
      exchange.close()
    }
    httpServer.start()
    serverUri.complete(URI("http", null, host, httpServer.address.port, "/", null, null))
  }

  /** The running server's URI; starts it on a free port of localhost when nothing started it. */
  fun getServerUri(): CompletionStage<URI> {
    start("localhost", 0)
    return serverUri
  }

  companion object {
    fun getInstance(project: Project): LocalLobbyServerService = project.service()
  }
}
