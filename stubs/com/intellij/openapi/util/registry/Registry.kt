// Stand-in for the IDE host: its registry flags are the boolean system properties of their names.
package com.intellij.openapi.util.registry

object Registry {
  fun `is`(key: String): Boolean = java.lang.Boolean.getBoolean(key)
}
