// Stand-in for the IDE host: its usage statistics, one line an event on standard output.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.TransportType

class CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    /**
     * Prints each event to standard output instead of recording it in the IDE's usage statistics
     * log.
     */
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, guestCount: Int, permissions: String,
                            transport: TransportType, isRemoteDevHost: Boolean) {
      println("guest connected: session $sessionId, client ${clientId.value}, guests $guestCount, " +
              "permissions $permissions, transport $transport, remote development host $isRemoteDevHost")
    }

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guestCount: Int, minutes: Int) {
      println("guest disconnected: session $sessionId, client ${clientId.value}, guests $guestCount, minutes $minutes")
    }
  }
}
