// Stand-in for the IDE host: a client protocol handler; k() is the subject its user signed in as.
package com.jetbrains.codeWithMe.Y

class Fd(private val subject: String) {
  fun k(): String = subject
}
