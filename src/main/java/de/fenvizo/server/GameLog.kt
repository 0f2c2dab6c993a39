/*
 * Formats game events, zone eras and supply drops as single human-readable log lines. Times are
 * shown as whole seconds since the given game start and coordinates with six decimals.
 */
package de.fenvizo.server

import de.fenvizo.shared.GameEvent
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.SupplyDrop
import de.fenvizo.shared.Zone
import de.fenvizo.shared.metersBetween

/**
 * Integer division by this drops fractions, so 1999 ms show as 1 s.
 */
private const val MILLIS_PER_SECOND = 1000

/**
 * One human-readable log line per event.
 */
fun GameEvent.logLine(): String = when (this) {
    is GameEvent.PlayerJoined -> "Event $seq: joined GunID ${gunId.value} ($name)"
    is GameEvent.PlayerLeft -> "Event $seq: left GunID ${gunId.value}"
    is GameEvent.GameStarted -> "Event $seq: game started, ${profile.logSummary()}"
    is GameEvent.Hit -> "Event $seq: hit ${shooter.value} -> ${target.value} " +
        "(weapon $weaponId, sensors $sensors)"
    is GameEvent.GrenadeAssigned -> "Event $seq: grenade $number assigned to ${owner.value}"
    is GameEvent.GrenadeHit -> "Event $seq: grenade $number hit ${target.value} " +
        "(owner ${owner?.value ?: "none"})"
    is GameEvent.ShotsFired -> "Event $seq: ${gunId.value} fired $count"
    is GameEvent.Reloaded -> "Event $seq: ${gunId.value} reloaded $rounds"
    is GameEvent.AirstrikeCalled -> "Event $seq: ${gunId.value} called an air strike"
    is GameEvent.GrenadeThrown -> "Event $seq: ${gunId.value} threw a hand grenade"
    is GameEvent.SonarPulsed -> "Event $seq: ${gunId.value} used a sonar pulse"
    is GameEvent.ItemUsed ->
        "Event $seq: ${gunId.value} used $code: $outcome ($amount)"
    is GameEvent.Damaged ->
        "Event $seq: ${target.value} lost $amount (by ${by.value}), health $healthAfter"
    is GameEvent.Died -> "Event $seq: ${target.value} died (killer ${killer.value})"
    is GameEvent.Respawned -> "Event $seq: ${gunId.value} respawned"
    is GameEvent.GameEnded -> "Event $seq: game ended ($reason)"
}

/**
 * Summarizes the profile settings for the GameStarted line; a missing field id shows as none.
 */
private fun GameProfile.logSummary(): String =
    "mode $modeId, $durationSeconds s, field ${fieldId ?: "none"}, hazard $zoneHazard, " +
        "supply drops $supplyDrops, friendly fire $friendlyFire"

/** One log line for a zone era: its phase plan position, radius change, and timing. */
fun Zone.logLine(gameStartMillis: Long): String {
    // Integer division truncates toward zero. Example: 90_500 ms after the start gives 90 s, and
    // 1_500 ms before it gives -1 s.
    fun seconds(atMillis: Long): Long = (atMillis - gameStartMillis) / MILLIS_PER_SECOND
    // The distance between the old and new centers, cut to whole meters.
    val apart = metersBetween(from.latitude, from.longitude, to.latitude, to.longitude).toInt()
    // String.format with no explicit locale uses the default locale, so the decimal separator
    // follows it.
    val latText = "%.6f".format(to.latitude)
    val lonText = "%.6f".format(to.longitude)
    // Radii are cut to whole meters, and each time is relative to the given game start.
    return "Zone phase $phase/$phases ($hazard): damage $damage, radius ${from.radiusMeters.toInt()} m -> " +
        "${to.radiusMeters.toInt()} m, centers $apart m apart (new $latText, $lonText), " +
        "hurts from ${seconds(activeFromMillis)} s, shrinks ${seconds(shrinkStartMillis)}-${seconds(shrinkEndMillis)} s"
}

/** One log line for a supply drop: where it fell and when. */
fun SupplyDrop.logLine(gameStartMillis: Long): String =
    "Supply drop $id at ${"%.6f".format(latitude)}, ${"%.6f".format(longitude)}, " +
        "lands at ${(landsAtMillis - gameStartMillis) / MILLIS_PER_SECOND} s"
