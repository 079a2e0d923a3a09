/*
 * A per-project service that hands out the project's Z service as an untyped value, which callers
 * must cast back.
 */
package com.intellij.cwm.host.connection.service

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.Y.Z

class HostConnectionService(private val project: Project) {
  /** The host's connection manager of the project. */
  fun connectionManager(): Any = project.service<Z>()

  companion object {
    fun getInstance(project: Project): HostConnectionService = project.service()
  }
}
