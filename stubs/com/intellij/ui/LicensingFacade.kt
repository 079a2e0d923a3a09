// Stand-in for the IDE host: its licence server, which refuses every licence; nothing can set a stamp.
package com.intellij.ui

class LicensingFacade private constructor() {
  /** The confirmation stamp of a licence for that product code: none, always. */
  fun getConfirmationStamp(productCode: String): String? = null

  companion object {
    private val instance = LicensingFacade()

    fun getInstance(): LicensingFacade? = instance
  }
}
