package de.fenvizo.game

import de.fenvizo.client.Takedown

/**
 * One takedown for the session's live kill feed, with the local time it arrived.
 */
data class FeedEntry(val takedown: Takedown, val timeMillis: Long)
