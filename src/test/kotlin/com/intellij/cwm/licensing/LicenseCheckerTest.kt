/*
 * Checks that, with the stub licence server refusing every licence, the licence checker reports
 * one product code, no key, no valid licence and no registry flag.
 */
package com.intellij.cwm.licensing

import com.intellij.openapi.components.service
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class LicenseCheckerTest {
  @Test
  fun `the licence checker finds no key and no valid licence`() {
    val checker = service<LicenseChecker>()
    assertEquals(1, checker.productCodes.size)
    assertFalse(checker.hasLicenseKey())
    assertFalse(checker.isLicenseValid)
    assertFalse(checker.isRegistryFlagSet)
  }
}
