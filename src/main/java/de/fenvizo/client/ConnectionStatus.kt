package de.fenvizo.client

/** Where [GameClient]'s connection stands; REJECTED ends the reconnect loop. */
enum class ConnectionStatus { DISCONNECTED, CONNECTING, CONNECTED, REJECTED }
