package de.fenvizo.client

/** The wall clock [GameClient] takes its timestamps from by default. */
object Platform {
    /**
     * Wall clock time can jump when the phone's time is set; it suits timestamps, not measuring
     * intervals.
     */
    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
