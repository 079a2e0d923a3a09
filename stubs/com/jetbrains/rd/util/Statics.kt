// Stand-in for the IDE host: the protocol library's static values, a stack for each type.
package com.jetbrains.rd.util

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

interface ILoggerFactory

class Statics<T : Any> private constructor() {
  private val stack = CopyOnWriteArrayList<T>()

  fun push(value: T) {
    stack += value
  }

  fun get(): T? = stack.lastOrNull()

  companion object {
    private val all = ConcurrentHashMap<KClass<*>, Statics<*>>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> of(type: KClass<T>): Statics<T> = all.computeIfAbsent(type) { Statics<T>() } as Statics<T>
  }
}
