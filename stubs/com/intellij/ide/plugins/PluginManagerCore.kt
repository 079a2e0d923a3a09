// Stand-in for the IDE host: the plug-in runs from its build, not from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  fun isRunningFromSources(): Boolean = false
}
