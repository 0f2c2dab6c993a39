package de.fenvizo.server

import de.fenvizo.shared.ProfileId

/** Who an [Outgoing] message should be sent to. */
sealed interface Recipient {
    /** A single player. */
    data class Player(val profileId: ProfileId) : Recipient
    /** Every player. */
    data object All : Recipient
}
