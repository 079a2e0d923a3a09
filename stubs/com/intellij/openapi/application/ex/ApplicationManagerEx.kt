// Stand-in for the IDE host: no integration test runs here.
package com.intellij.openapi.application.ex

object ApplicationManagerEx {
  fun isInIntegrationTest(): Boolean = false
}
