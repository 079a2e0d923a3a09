// Stand-in for the IDE host: a project's connection manager, which holds each client's connection and what it told of itself.
package com.jetbrains.rdserver.Y

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.Y.f.F.J
import com.intellij.platform.split.connection.Y.g
import java.util.concurrent.ConcurrentHashMap

class Z {
  private val clients = Clients()
  private val infos = ConcurrentHashMap<J, ClientInfo>()

  fun F(): Clients = clients

  /** What the client on that link told of itself. */
  fun F(link: J): ClientInfo = infos.getValue(link)

  /** A client connects: its connection and its anonymized install id. */
  fun addClient(clientId: ClientId, connection: g, installId: String) {
    infos[connection.F()] = ClientInfo(installId)
    clients.connections[clientId] = Client(Current(connection))
  }

  class Clients {
    internal val connections = ConcurrentHashMap<ClientId, Client>()

    fun F(clientId: ClientId): Client = connections.getValue(clientId)
  }

  class Client(private val current: Current) {
    fun F(): Current = current
  }

  /** A client's current connection. */
  class Current(private val connection: g) {
    fun F(): g = connection
  }

  class ClientInfo(private val installId: String) {
    fun Y(): String = installId
  }
}
