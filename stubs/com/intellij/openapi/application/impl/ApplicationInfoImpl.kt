// Stand-in for the IDE host: the host is a release build, not an early-access one.
package com.intellij.openapi.application.impl

class ApplicationInfoImpl private constructor() {
  val isEAP: Boolean = false

  companion object {
    private val instance = ApplicationInfoImpl()

    fun getShadowInstance(): ApplicationInfoImpl = instance
  }
}
