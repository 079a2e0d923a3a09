package com.jetbrains.codeWithMe.licensing

/** A licence's text: the comma-separated product codes it covers. */
class LicenseInfo(private val text: String) {
  fun isValid(productCode: String): Boolean = text.split(',').any { it.trim() == productCode }
}
