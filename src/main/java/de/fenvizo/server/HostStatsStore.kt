package de.fenvizo.server

import de.fenvizo.shared.HostStats

/** Where the host stats live, kept across restarts. */
interface HostStatsStore {
    fun load(): HostStats

    fun save(stats: HostStats)

    /**
     * Applies the change and stores the result as one step, returning the stored value.
     */
    fun update(change: (HostStats) -> HostStats): HostStats
}
