// Stand-in for the IDE host: its main opens a project, runs the plug-in as plugin.xml registers it, and lets guests join and leave.
@file:JvmName("Main")

package com.intellij.idea

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.guest.GuestSessionService
import com.intellij.cwm.host.connection.join.HostJoinLinkData
import com.intellij.cwm.licensing.LicenseChecker
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.Y.Y.v
import com.intellij.platform.split.connection.Y.f.F.J
import com.intellij.platform.split.connection.Y.r
import com.jetbrains.codeWithMe.Y.Fd
import com.jetbrains.rdserver.Y.Z
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/** A guest of the host: its session, its link and the plug-in's service for it. */
class Guest(val session: ClientProjectSession, val link: J, val service: GuestSessionService)

fun main(args: Array<String>) {
  val project = Project()
  runStartupActivities(project)
  val checker = service<LicenseChecker>()
  println("licence: product codes ${checker.productCodes}, registry flag ${checker.isRegistryFlagSet}, " +
          "licence key ${checker.hasLicenseKey()}, valid ${checker.isLicenseValid}")
  startSession(project, "EDIT")
  val scope = CoroutineScope(SupervisorJob())
  val guests = args.map { arg ->
    val (name, transport) = arg.split(":")
    join(project, scope, name, TransportType.valueOf(transport)) to arg.endsWith(":kicked")
  }
  awaitLaunched(scope)
  for ((guest, kicked) in guests) leave(project, guest, kicked)
  awaitLaunched(scope)
}

fun runStartupActivities(project: Project) = runBlocking {
  for (activity in registered("postStartupActivity", "implementation")) {
    (activity.getDeclaredConstructor().newInstance() as ProjectActivity).execute(project)
  }
}

/** Stands in for the session start, which is not the plug-in's: a session id and a join link sharing [permission]. */
fun startSession(project: Project, permission: String?): HostJoinLinkData {
  val manager = BackendJoinLinkManager.getInstance(project)
  manager.currentSessionId = UUID.randomUUID().toString()
  return HostJoinLinkData(permission).also { manager.joinLinkData = it }
}

fun join(project: Project, scope: CoroutineScope, name: String, transport: TransportType): Guest {
  val link = J(transport, Fd("$name@example.org"))
  val clientId = ClientId(name)
  project.service<Z>().addClient(clientId, v(link), UUID.randomUUID().toString())
  val session = ClientProjectSession(project, clientId, ClientKind.GUEST)
  project.sessions += session
  // Unlike the IDE, which accepts any number of projectService tags, this takes the only one in
  // plugin.xml (single() throws otherwise). It builds a new instance for every guest, passing that
  // guest's session and the shared scope.
  val guestService = registered("projectService", "serviceImplementation").single()
    .getConstructor(ClientProjectSession::class.java, CoroutineScope::class.java).newInstance(session, scope) as GuestSessionService
  guestService.startJoin()
  return Guest(session, link, guestService)
}

/** The guest leaves; when [kicked], the host closed its link first. */
fun leave(project: Project, guest: Guest, kicked: Boolean) {
  if (kicked) guest.link.value = r
  project.sessions -= guest.session
  guest.service.onClientDisconnected()
}

fun awaitLaunched(scope: CoroutineScope) = runBlocking {
  scope.coroutineContext.job.children.forEach { it.join() }
}

private fun registered(tag: String, attribute: String): List<Class<*>> {
  val descriptor = Project::class.java.getResourceAsStream("/META-INF/plugin.xml")!!.use {
    DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it)
  }
  val elements = descriptor.getElementsByTagName(tag)
  return (0 until elements.length).map { Class.forName((elements.item(it) as Element).getAttribute(attribute)) }
}
