// Stand-in for the IDE host: a user of the session.
package com.jetbrains.codeWithMe.model

class RdUserModel(clientIdValue: String) {
  val userId = UserId(clientIdValue)

  class UserId(val clientIdValue: String)
}
