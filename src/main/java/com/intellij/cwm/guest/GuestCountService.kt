/*
 * Counts the project's guest sessions by asking the client sessions manager for those of kind
 * GUEST.
 */
package com.intellij.cwm.guest

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project

class GuestCountService(private val project: Project) {
  fun currentGuestCount(): Int = ClientSessionsManager.getProjectSessions(project, ClientKind.GUEST).size
}
