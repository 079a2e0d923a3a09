// Stand-in for the IDE host: the id of a client of the host.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    /** The client whose context the caller runs in: there is no client context here. */
    val currentOrNull: ClientId? get() = null
  }
}
