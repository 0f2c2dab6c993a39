/*
 * Uses each team id as its own key, so eachCount on this grouping gives how often each team
 * appears.
 */
package de.fenvizo.server

import de.fenvizo.shared.TeamId
import kotlin.collections.Grouping

/**
 * Groups team ids by themselves.
 */
internal class TeamIdGrouping(private val source: Iterable<TeamId>) : Grouping<TeamId, TeamId> { override fun sourceIterator() =
        source.iterator()
    override fun keyOf(element: TeamId) = element
}
