// Stand-in for the IDE host: an open project, its services and the host's client sessions of it.
package com.intellij.openapi.project

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.ComponentManager
import java.util.concurrent.CopyOnWriteArrayList

class Project : ComponentManager() {
  val sessions: MutableList<ClientProjectSession> = CopyOnWriteArrayList()
}
