package de.fenvizo.game

import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.ServerMessage

/** A code seen by the camera ([code] null when it is not FenviZo's), and the server's answer once it came. */
data class Scan(val code: PoiCode?, val timeMillis: Long, val result: ServerMessage.ItemResult? = null)
