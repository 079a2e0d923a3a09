// Stand-in for the IDE host: it shows no balloons, so the setting changes nothing here.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  fun setShowBalloonInHeadlessMode(show: Boolean) {
  }
}
