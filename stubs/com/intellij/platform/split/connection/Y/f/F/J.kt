// Stand-in for the IDE host: a client's link: F() its transport, Y() its protocol handler, value its state.
package com.intellij.platform.split.connection.Y.f.F

import com.intellij.platform.split.connection.TransportType

class J(private val transport: TransportType, private val handler: Any) {
  @Volatile
  var value: Any? = null

  fun F(): TransportType = transport

  fun Y(): Any = handler
}
