package com.jetbrains.codeWithMe.model

import com.intellij.cwm.licensing.LicensingData
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The members behind the licence checker's indirect reads and calls. The methods hand out hidden prefixes and
 * trusted roots, which are not resolved here, so the checks behind a stamp fail closed.
 */
object ReflectionIndex {
  fun field(id: Long, key: Long): Field = when (id) {
    8863701526150706864L, 1487360026990516502L -> LicensingData::class.java.getDeclaredField("INSTANCE")
    else -> throw NoSuchFieldException("field $id")
  }

  fun method(id: Long, key: Long): Method = throw NoSuchMethodException("method $id")

  fun args(vararg args: Any?): Array<out Any?> = args

  fun noArgs(): Array<out Any?> = emptyArray()
}
