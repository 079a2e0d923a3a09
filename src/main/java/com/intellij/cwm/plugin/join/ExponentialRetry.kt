package com.intellij.cwm.plugin.join

import kotlinx.coroutines.delay
import kotlin.coroutines.cancellation.CancellationException

/** Runs [action] up to [attempts] times, waiting 100 ms after the first failure and [factor] times longer after each next. */
suspend fun <T> withExponentialRetry(factor: Double, attempts: Int, action: suspend () -> T): T {
  var delayMillis = 100.0
  repeat(attempts - 1) {
    try {
      return action()
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      delay(delayMillis.toLong())
      delayMillis *= factor
    }
  }
  return action()
}
