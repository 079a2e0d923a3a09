// Stand-in for the IDE host: a connection that runs the client protocol.
package com.intellij.platform.split.connection.Y.Y

import com.intellij.platform.split.connection.Y.f.F.J
import com.intellij.platform.split.connection.Y.g

class v(link: J) : g(link)
