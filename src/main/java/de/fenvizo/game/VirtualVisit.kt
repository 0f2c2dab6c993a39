package de.fenvizo.game

import de.fenvizo.shared.MapPoi

/** The virtual point of interest we are inside, and since when. */
data class VirtualVisit(val poi: MapPoi, val sinceMillis: Long)
