// Stand-in for the IDE host: the application and its services.
package com.intellij.openapi.application

import com.intellij.openapi.components.ComponentManager

class Application : ComponentManager()

object ApplicationManager {
  private val application = Application()

  fun getApplication(): Application = application
}
