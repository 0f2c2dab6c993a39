/*
 * Orders records by rating mu, highest first, by swapping the arguments.
 */
package de.fenvizo.server

import de.fenvizo.shared.PlayerRecord

class PlayerRatingComparator : Comparator<PlayerRecord> { override fun compare(a: PlayerRecord, b: PlayerRecord) = compareValues(b.rating.mu, a.rating.mu) }
