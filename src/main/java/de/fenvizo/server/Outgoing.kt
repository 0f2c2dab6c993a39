package de.fenvizo.server

import de.fenvizo.shared.ServerMessage

/** One message queued for delivery by the server. */
data class Outgoing(val to: Recipient, val message: ServerMessage)
