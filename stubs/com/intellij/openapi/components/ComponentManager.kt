// Stand-in for the IDE host: the service containers of the application and of each project.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

open class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  /** The service of that class, created on first request through its constructor (no arguments, or the owner). */
  fun <T : Any> getService(serviceClass: Class<T>): T? = synchronized(services) {
    serviceClass.cast(services.getOrPut(serviceClass) {
      val constructor = serviceClass.declaredConstructors.first { it.parameterCount == 0 || it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
      constructor.isAccessible = true
      if (constructor.parameterCount == 0) constructor.newInstance() else constructor.newInstance(this)
    })
  }
}

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)!!

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)!!
