// Stand-in for the IDE host: a client's connection (g), whose F() is its link, and the state of a link the host closed (r).
package com.intellij.platform.split.connection.Y

import com.intellij.platform.split.connection.Y.f.F.J

open class g(private val link: J) {
  fun F(): J = link
}

object r
