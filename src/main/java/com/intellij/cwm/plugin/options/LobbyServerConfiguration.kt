/*
 * Describes which lobby server is in use: one still loading, none, or an enterprise or public one
 * with its URL.
 */
package com.intellij.cwm.plugin.options

data class LobbyServerUrl(val serverURL: String, val isEditable: Boolean)

sealed class LobbyServerConfiguration {
  object Loading : LobbyServerConfiguration()
  object Disabled : LobbyServerConfiguration()
  data class Enterprise(val url: LobbyServerUrl) : LobbyServerConfiguration()
  data class Public(val url: LobbyServerUrl) : LobbyServerConfiguration()
}
