package com.intellij.cwm.licensing

import java.lang.management.ManagementFactory

internal object LicensingData {
  private val productCodes = listOf("PCOLLAB")

  /** The product codes whose stamps are looked up. */
  fun getParts(): List<String> = productCodes

  /** The JVM's -javaagent arguments, a sign that the licence code is being tampered with; null when there are none. */
  fun getMarkers(): List<String>? =
    ManagementFactory.getRuntimeMXBean().inputArguments.filter { it.startsWith("-javaagent") }.ifEmpty { null }
}
