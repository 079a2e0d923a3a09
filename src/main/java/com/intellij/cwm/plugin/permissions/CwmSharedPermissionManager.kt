/*
 * Derives a client's permission model from the join link of the host's current session and turns
 * it into a statistics label.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.cwm.host.connection.join.HostJoinLinkData
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** A client's permissions: those that the current join link shares, null when it shares none. */
class ClientPermissionModel(val permission: String?)

/**
 * A link that shares no permission gives "none", so the statistics never carry null.
 */
fun ClientPermissionModel.toStatisticsData(): String = permission ?: "none"

class CwmSharedPermissionManager {
  /**
   * Every session of the project gets the same model. When joinLinkData is null or not a
   * HostJoinLinkData, the permission is null.
   */
  fun getClientPermissionModel(session: ClientProjectSession): ClientPermissionModel =
    ClientPermissionModel((BackendJoinLinkManager.getInstance(session.project).joinLinkData as? HostJoinLinkData)?.permission)

  companion object {
    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
