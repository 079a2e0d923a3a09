package com.intellij.cwm.host.statistics

import com.jetbrains.codeWithMe.Y.Fd
import java.util.WeakHashMap

/** Anonymous monikers of the clients' protocol handlers, so that no user name goes into the statistics. */
object ClientMonikers {
  private val monikers = WeakHashMap<Fd, String>()
  private var count = 0

  fun monikerOf(handler: Fd): String = synchronized(monikers) {
    monikers.getOrPut(handler) { "client-${++count}" }
  }
}
