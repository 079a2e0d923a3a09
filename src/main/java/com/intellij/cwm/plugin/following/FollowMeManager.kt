/*
 * A per-project cache holding one user model per client id. The first getUser for an id builds the
 * model from the id's value, and later calls return that same instance.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import java.util.concurrent.ConcurrentHashMap

class FollowMeManager {
  private val users = ConcurrentHashMap<ClientId, RdUserModel>()

  fun getUser(clientId: ClientId): RdUserModel = users.computeIfAbsent(clientId) { RdUserModel(it.value) }

  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()
  }
}
