package de.fenvizo.shared

/** Per-number lock that blocks a grenade number from being counted again until its lock expires. */
public class GrenadeLock(
    private val lockMillis: Long = GRENADE_LOCK_MILLIS,
    private val holdMillis: Long = 0,
) {
    private val blockedUntil = mutableMapOf<Int, Long>()

    /**
     * Try to claim [number]. Expired locks are dropped first. Returns true if the claim succeeds.
     * While [number] is still locked, false is returned and, only when [holdMillis] is positive,
     * the lock is extended to at least [nowMillis] + [holdMillis].
     */
    public fun tryCount(number: Int, nowMillis: Long): Boolean {
        // A lock ending exactly at nowMillis counts as expired, so the number is claimable at that
        // instant.
        blockedUntil.values.removeAll { it <= nowMillis }
        val until = blockedUntil[number]
        if (until != null) {
            // maxOf never shortens a lock: locked until 30000, a retry at 28000 with hold 5000
            // gives 33000.
            if (holdMillis > 0) blockedUntil[number] = maxOf(until, nowMillis + holdMillis)
            return false
        }
        blockedUntil[number] = nowMillis + lockMillis
        return true
    }

    /** Release every lock. */
    public fun clear() { blockedUntil.clear() }
}
