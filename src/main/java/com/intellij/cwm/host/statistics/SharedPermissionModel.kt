/*
 * Records guest connect and disconnect events. Each report method builds a Report with a fixed
 * event name and passes it to report, which appends it to the list given at construction and logs
 * it under the permission name. The caller owns that list. A connected report leaves duration and
 * reason null.
 */
package com.intellij.cwm.host.statistics

import com.intellij.openapi.diagnostic.logger

/** The session's shared permission model: keeps each guest's connect and disconnect report in [reports]. */
class SharedPermissionModel(private val permission: String, private val reports: MutableList<Report>) {
  data class Report(val event: String, val transport: String, val installId: String?, val moniker: String?,
                    val userSubject: String?, val durationMillis: Long? = null, val reason: String? = null)

  fun reportConnected(transport: String, installId: String?, moniker: String?, userSubject: String?) =
    report(Report("connected", transport, installId, moniker, userSubject))

  fun reportDisconnected(transport: String, durationMillis: Long, reason: String,
                         installId: String?, moniker: String?, userSubject: String?) =
    report(Report("disconnected", transport, installId, moniker, userSubject, durationMillis, reason))

  private fun report(report: Report) {
    reports += report
    LOG.info("$permission: $report")
  }

  companion object {
    private val LOG = logger<SharedPermissionModel>()
  }
}
