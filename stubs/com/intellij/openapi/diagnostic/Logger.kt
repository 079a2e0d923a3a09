// Stand-in for the IDE host: its log, one line a message on standard error.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
  fun info(message: String) = log("INFO", message, null)

  fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

  fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

  private fun log(level: String, message: String, t: Throwable?) {
    System.err.println("$level [$category] $message")
    t?.printStackTrace()
  }

  companion object {
    fun getInstance(category: Class<*>): Logger = Logger(category.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)
