package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

/** The methods behind indirect call sites: the settings are system properties. */
object ReflectiveCalls {
  fun method(id: Long, key: Long): Method = when (id) {
    810722732987085938L -> System::class.java.getMethod("getProperty", String::class.java)
    else -> throw NoSuchMethodException("call site $id")
  }

  fun arguments(vararg arguments: Any?): Array<out Any?> = arguments
}
