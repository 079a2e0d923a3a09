// Stand-in for the IDE host: the host is no remote-development host.
package com.intellij.idea

object AppMode {
  fun isRemoteDevHost(): Boolean = false
}
