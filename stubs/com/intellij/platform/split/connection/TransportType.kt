// Stand-in for the IDE host: how a client's link reaches the host.
package com.intellij.platform.split.connection

enum class TransportType { DIRECT, RELAY }
