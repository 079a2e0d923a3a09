package com.intellij.cwm.host.connection.join

import com.intellij.cwm.host.statistics.SharedPermissionModel
import java.util.concurrent.CopyOnWriteArrayList

/** A started session's join link: the permission it shares (such as EDIT), null when it shares none. */
class HostJoinLinkData(val permission: String?) {
  /** What the session's permission models were told, in order. */
  val reports: MutableList<SharedPermissionModel.Report> = CopyOnWriteArrayList()

  fun permissionModelProvider(): PermissionModelProvider? =
    permission?.let { PermissionModelProvider { SharedPermissionModel(it, reports) } }

  fun interface PermissionModelProvider {
    fun createModel(): SharedPermissionModel
  }
}
