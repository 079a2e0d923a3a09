/*
 * Tracks one guest's connection to a host project session and reports its connect and disconnect
 * to a shared permission model and to lifecycle statistics. startJoin must run first: it captures
 * the connection, join link, session id and permission model that the later steps read. It then
 * launches an IO coroutine that reports the connection and logs the statistics.
 * onClientDisconnected takes a snapshot of duration, guest count and user, then reports and logs
 * in a background child coroutine. Log messages come from a small string table that is unpacked
 * once and decoded lazily on first use.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.host.connection.join.HostJoinLinkData
import com.intellij.cwm.host.connection.service.HostConnectionService
import com.intellij.cwm.host.statistics.ClientMonikers
import com.intellij.cwm.host.statistics.SharedPermissionModel
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.Y.Y.v
import com.intellij.platform.split.connection.Y.f.F.J
import com.intellij.platform.split.connection.Y.g
import com.intellij.platform.split.connection.Y.r
import com.jetbrains.codeWithMe.Y.Fd
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.Y.Z
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Per-session state lives in plain mutable fields. They are written by startJoin and its coroutine
 * and read later by the disconnect path, with no synchronization shown.
 */
class GuestSessionService(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
  /**
   * Set by startJoin from the captured connection. handleDisconnect and logGuestConnected need it
   * non-null; when it is null, they log an error or throw into their own catch.
   */
  var joinLink: J? = null
  private var connection: g? = null
  private var sessionId: String? = null
  /**
   * Stays null when the join link data is not a HostJoinLinkData or yields no model. Both notify
   * methods then return without reporting.
   */
  private var sharedPermissionModel: SharedPermissionModel? = null
  /**
   * The construction time is only a fallback. The connect coroutine overwrites it, so the duration
   * is measured from when connect handling actually starts.
   */
  private var connectionStartMillis: Long = System.currentTimeMillis()

  fun startJoin() {
    val manager = HostConnectionService.getInstance(session.project).connectionManager()
    // The cast throws ClassCastException if the connection manager is of another type, and this
    // happens before any state is stored.
    val clientConnection = (manager as Z).F().F(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)
    sessionId = joinLinkManager.currentSessionId
    connection = clientConnection.F().F()
    joinLink = connection?.F()
    sharedPermissionModel =
      (joinLinkManager.joinLinkData as? HostJoinLinkData)?.permissionModelProvider()?.createModel()
    // A missing permission model is reported as an error only outside source runs and integration
    // tests. In those environments it is silently tolerated.
    if (sharedPermissionModel == null && !(PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest())) LOG.error(
      decodeString(1894878990 - 4266, 1894878990 - 6671, 10795652911694L.toInt()))
    // Connect reporting and statistics run off the caller's thread. logGuestConnected runs only
    // after handleConnect returns, and handleConnect returns even when it fails, because it
    // catches everything.
    scope.launch(Dispatchers.IO) {
      connectionStartMillis = System.currentTimeMillis()
      handleConnect(manager as Z)
      logGuestConnected()
    }
  }

  /**
   * Re-queries the connection for the client rather than using the connection field, so it sees
   * the state at coroutine time. Any failure, including from the casts' safe-call chains or the
   * retry, is downgraded to a warning.
   */
  private suspend fun handleConnect(connectionManager: Z) {
    val stringKey = 83565847521760L.toInt()
    try {
      val clientConnection = connectionManager.F().F(session.clientId)
      val currentConnection = clientConnection.F().F()
      val jl = currentConnection.F()
      // Without a join link there is no transport type or client info to report, so nothing is
      // sent.
      if (jl == null) {
        LOG.error(decodeString(1331146920 + 5401, -1331146920 - -6805, stringKey))
        return
      }
      val handler = (currentConnection as? v)?.F()?.Y()
      // Moniker and user subject are both null unless the handler is an Fd. The report then goes
      // out with null identity fields.
      val clientMoniker = (handler as? Fd)?.let { ClientMonikers.monikerOf(it) }
      val userSubject = (handler as? Fd)?.k()
      val clientInfo = connectionManager.F(jl)
      notifyClientConnected(
        jl.F(),
        clientInfo.Y(),
        clientMoniker,
        userSubject
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(1331146920 + 5402, -1331146920 - 2181, stringKey) + e.message, e)
    }
  }

  fun onClientDisconnected() {
    val stringKey = 122593882995388L.toInt()
    val manager = HostConnectionService.getInstance(session.project).connectionManager()
    // connection!! throws NullPointerException if startJoin never ran or produced no connection.
    // The reason is one of two table strings, chosen by whether the connection's current value is
    // an r.
    val disconnectReason = if (connection!!.F().value is r) decodeString(1663540440 - 34369, -1663540440 - -9835, stringKey)
    else decodeString(1663540440 - 34376, -1663540440 - -19478, stringKey)
    // Duration, guest count and user are captured synchronously, so they reflect the moment of
    // disconnect rather than when the background job runs.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - connectionStartMillis
    val currentGuests = session.project.service<GuestCountService>().currentGuestCount()
    val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)
    val sessId = sessionId

    // A missing session id aborts before launching, so neither the permission model nor the
    // statistics hear about this disconnect.
    if (sessId == null) {
      LOG.error(decodeString(1663540440 - 34375, -1663540440 - -15212, stringKey))
      return
    }

    scope.launchChildBackground {
      handleDisconnect(manager as Z, clientConnectionDurationInMillis, disconnectReason)
      logGuestDisconnected(clientConnectionDurationInMillis, currentGuests, user, sessId)
    }
  }

  private suspend fun handleDisconnect(connectionManager: Z, clientConnectionDurationInMillis: Long, disconnectReason: String) {
    val stringKey = 123414936795306L.toInt()
    try {
      val jl = joinLink
      if (jl == null) {
        LOG.error(decodeString(948422520 + 36108, -948422520 - 18175, stringKey))
        return
      }
      // Unlike handleConnect, this uses the connection stored by startJoin, since the live
      // connection may already be gone.
      val handler = (connection as? v)?.F()?.Y()
      val clientMoniker = (handler as? Fd)?.let { ClientMonikers.monikerOf(it) }
      val userSubject = (handler as? Fd)?.k()
      val clientInfo = connectionManager.F(jl)
      notifyClientDisconnected(
        jl.F(),
        clientInfo.Y(),
        clientConnectionDurationInMillis,
        clientMoniker,
        disconnectReason,
        userSubject
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(948422520 + 36109, 948422520 + 34916, stringKey) + e.message, e)
    }
  }

  private fun logGuestConnected() {
    try {
      val size = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val modelWrapper = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
      // Both non-null assertions can throw; the Throwable catch turns that into a warning instead
      // of failing the coroutine.
      val sessionId = BackendJoinLinkManager.getInstance(session.project).currentSessionId!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        session.clientId,
        size,
        modelWrapper.toStatisticsData(),
        joinLink!!.F(),
        AppMode.isRemoteDevHost()
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(-1323413790 - -13139, 1323413790 - 23753, 135297088187921L.toInt()) + e.message, e)
    }
  }

  private fun logGuestDisconnected(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessId: String) {
    try {
      // Integer division truncates toward zero; for example, 150000 ms becomes 150 s, then 2
      // minutes. Anything under 60000 ms reports 0.
      val minutesDuration: Int = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        minutesDuration
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(-78510930 - 25352, 78510930 + 33933, 18687481236867L.toInt()) + e.message, e)
    }
  }

  private suspend fun notifyClientConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    // Same guard as in startJoin, so a missing model is logged once per report attempt outside
    // source runs and tests.
    if (sharedPermissionModel == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(-1908772410 - -40708, -1908641340 + -65416, 106160615390444L.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      // The non-null assertion holds because the null case returned above and only startJoin
      // assigns this field.
      sharedPermissionModel!!.reportConnected(transportName(transportType), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun notifyClientDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    if (sharedPermissionModel == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(-230421060 - -13762, 230421060 - 12871, 9882950152025L.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      sharedPermissionModel!!.reportDisconnected(
        transportName(transportType), clientConnectionDurationInMillis, disconnectReason,
        clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject
      )
    }
  }

  companion object {
    // Per-position masks used when unpacking the string table.
    private val UNPACK_MASKS = intArrayOf(18, 62, 51, 116, 54, 61, 108)

    // Start offsets for decoding, selected by the first character of a packed string.
    private val DECODE_OFFSETS = intArrayOf(
      57, 180, 112, 52, 137, 213, 25, 231, 132, 83, 88, 247, 211, 161, 106, 64,
      96, 5, 205, 225, 94, 75, 45, 70, 235, 79, 116, 167, 10, 175, 118, 219,
      47, 24, 177, 33, 164, 221, 89, 198, 56, 196, 255, 199, 15, 202, 9, 65,
      144, 43, 82, 206, 38, 60, 135, 29, 216, 230, 241, 142, 121, 117, 126, 242,
      191, 147, 163, 228, 95, 17, 120, 53, 190, 55, 207, 170, 233, 166, 133, 179,
      129, 14, 181, 123, 195, 21, 131, 51, 0, 141, 46, 229, 143, 68, 185, 49,
      4, 171, 22, 217, 252, 8, 222, 184, 178, 69, 91, 168, 11, 244, 107, 58,
      155, 108, 40, 66, 159, 67, 239, 162, 100, 27, 124, 145, 104, 76, 151, 172,
      173, 71, 208, 236, 201, 160, 203, 212, 20, 169, 238, 30, 77, 245, 130, 134,
      127, 113, 13, 50, 234, 97, 138, 41, 194, 28, 32, 36, 42, 188, 200, 80,
      243, 54, 192, 31, 226, 140, 187, 103, 189, 149, 246, 220, 165, 99, 122, 136,
      114, 232, 224, 7, 81, 18, 227, 210, 2, 218, 78, 110, 23, 250, 174, 215,
      102, 152, 254, 125, 39, 48, 157, 119, 85, 150, 98, 214, 101, 154, 158, 237,
      204, 90, 16, 197, 248, 153, 146, 128, 44, 84, 253, 1, 35, 3, 63, 62,
      34, 111, 223, 74, 73, 109, 176, 86, 87, 19, 186, 115, 72, 139, 156, 92,
      251, 148, 93, 12, 182, 6, 37, 61, 105, 240, 59, 183, 249, 193, 26, 209
    )

    /**
     * Companion properties initialize in declaration order, so UNPACK_MASKS is ready before
     * unpackStrings runs here.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * The cache is parallel to encodedStrings; a null slot means "not decoded yet".
     */
    private val decodedStrings = arrayOfNulls<String>(17)
    private val LOG = logger<GuestSessionService>()

    private fun transportName(type: TransportType) = type.toString()

    // Splits the packed segments into length-prefixed chunks and unmasks each chunk.
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      var count = 0
      // Each segment supplies its first chunk length directly; every later chunk length is read
      // from the character just before that chunk. No more than 17 chunks may be produced in
      // total, or strings[count++] overflows.
      for ((packed, firstLength, xorKey) in listOf(Triple(" ".repeat(14) + "\u0001 ".repeat(15), 14, 34), Triple(" ".repeat(71), 'G'.code, 56))) {
        var chunkLength = firstLength
        var position = 0
        while (true) {
          val chars = packed.substring(position, position + chunkLength).toCharArray()
          var index = 0
          // The do-while touches index 0 before checking the size, so every chunk must be
          // non-empty.
          do {
            chars[index] = (chars[index].code xor (xorKey xor UNPACK_MASKS[index % 7])).toChar()
            index++
          } while (index < chars.size)
          strings[count++] = String(chars).intern()
          position += chunkLength
          // A segment ends exactly when position reaches its length; a trailing length character
          // would start another chunk instead.
          if (position >= packed.length) break
          chunkLength = packed[position].code
          position++
        }
      }
      return strings
    }

    // Decodes a table entry on first use and caches the result.
    private fun decodeString(slotBits: Int, keyBits: Int, callerKey: Int): String {
      // The masked result can range up to 65535, but only slots 0 to 16 exist. Callers must pass
      // bit pairs that combine to a valid slot.
      val slot = (slotBits xor callerKey xor 0xffffec28.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = DECODE_OFFSETS[chars[0].code and 0xff]
        val mixed = keyBits xor callerKey
        // Subtracting the offset can go negative and is wrapped into 0 to 255; for example, low
        // byte 50 with offset 200 gives -150, then 106.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (index in chars.indices) {
          if (index % 2 == 0) {
            chars[index] = (chars[index].code xor evenKey).toChar()
            // The key rotates its byte right by three, since shifting left by five and masking
            // with 0xff supplies the wrapped bits. It then mixes in the just-decoded character, so
            // each output depends on all earlier characters of the same parity.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[index].code) and 0xff
          }
          else {
            chars[index] = (chars[index].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[index].code) and 0xff
          }
        }
        // Interning and caching mean later calls with the same slot skip decoding, regardless of
        // which keys they pass.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
