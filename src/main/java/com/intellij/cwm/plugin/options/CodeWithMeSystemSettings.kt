/*
 * Holds the lobby server configuration as an observable state flow, starting with a public lobby
 * at the default URL. Setting a URL replaces it with an editable public lobby at that URL.
 */
package com.intellij.cwm.plugin.options

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.net.URL

class CodeWithMeSystemSettings {
  private val config = MutableStateFlow<LobbyServerConfiguration>(publicLobby(DEFAULT_LOBBY_URL))

  val currentConfig: StateFlow<LobbyServerConfiguration> get() = config

  fun setLobbyUrlToPropertiesComponent(url: URL) {
    config.value = publicLobby(url.toString())
  }

  companion object {
    const val DEFAULT_LOBBY_URL = "https://lobby.invalid/"

    private fun publicLobby(url: String) = LobbyServerConfiguration.Public(LobbyServerUrl(url, isEditable = true))
  }
}
