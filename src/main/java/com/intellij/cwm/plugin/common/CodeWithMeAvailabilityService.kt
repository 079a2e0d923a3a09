package com.intellij.cwm.plugin.common

import com.intellij.cwm.licensing.LicenseChecker
import com.intellij.openapi.components.service

object CodeWithMeAvailabilityService {
  /** The plug-in is available only with a valid licence. */
  fun isAvailable(): Boolean = service<LicenseChecker>().isLicenseValid
}
