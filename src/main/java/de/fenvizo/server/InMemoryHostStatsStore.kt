/*
 * Holds the host stats in memory. Every method is synchronized on the instance, so update reads,
 * changes and writes the stats as one step.
 */
package de.fenvizo.server

import de.fenvizo.shared.HostStats

class InMemoryHostStatsStore(private var stats: HostStats = HostStats()) : HostStatsStore {
    @Synchronized
    override fun load(): HostStats = stats

    @Synchronized
    override fun save(stats: HostStats) {
        this.stats = stats
    }

    @Synchronized
    override fun update(change: (HostStats) -> HostStats): HostStats {
        stats = change(stats)
        return stats
    }
}
