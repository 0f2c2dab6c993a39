package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.client.KillFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Watches the [GameClient.state] flow and keeps [mutableState] up to date. */
internal suspend fun collectStateFlow(
    client: GameClient,
    repository: GameRepository,
    scope: CoroutineScope,
) {
    client.state.filterNotNull().collect { s ->
        // Remember the states before and after, to tell changes (feedback + voice announcements).
        val before = repository.mutableState.value.me
        val prior = repository.mutableState.value.teamScores.associate { it.team to it.tickets }
        // "Team without respawns": a team's tickets fell from above 0 to exactly 0.
        for (now in s.teamScores) {
            val had = prior[now.team]
            // A team that was never seen before, or that was already at 0, never triggers the
            // announcement; it fires only on the drop from above 0 to exactly 0.
            if (had != null && had > 0 && now.tickets == 0) {
                repository.voice.noRespawns(now.team.value)
            }
        }
        // Timestamp for the new kill feed entries of this update.
        val now = System.currentTimeMillis()
        repository.mutableState.update {
            // Takedowns are derived by comparing the previous players with the new ones, so this
            // must run inside update before players is replaced.
            val takedowns = KillFeed.takedowns(it.states, s.players).map { e -> FeedEntry(e, now) }
            it.copy(
                states = s.players,
                teamScores = s.teamScores,
                zone = s.zone,
                fieldHazard = s.fieldHazard,
                strikes = s.strikes,
                points = s.points,
                assault = s.assault,
                flags = s.flags,
                drops = s.drops,
                lootTaken = s.lootTaken,
                // Take the end from the running assault, otherwise keep the one we had.
                endMillis = s.assault?.endMillis ?: it.endMillis,
                serverOffsetMillis = client.serverClockOffsetMillis,
                feed = (takedowns.reversed() + it.feed).take(GameRepository.FEED_SIZE),
            )
        }
        // New strikes → short sound + announcement (grenade or airstrike).
        val fresh = s.strikes.filter { it.id !in repository.knownStrikes }
        if (fresh.isNotEmpty()) {
            repository.feedback.ping()
            // A single airstrike in the batch is enough to announce an airstrike instead of a
            // grenade.
            if (fresh.all { it.grenade }) repository.voice.grenadeIncoming()
            else repository.voice.airstrikeIncoming()
        }
        // The set is replaced rather than merged, so an id that disappears and comes back counts
        // as fresh again.
        repository.knownStrikes = s.strikes.map { it.id }.toSet()
        // New zone → announcement; only when it changes.
        if (s.zone != repository.announcedZone) {
            repository.announcedZone = s.zone
            // Cancel the running announcements of the previous zone.
            repository.zoneCalls?.cancel()
            // A null zone only cancels the running announcements and starts nothing new.
            repository.zoneCalls = s.zone?.let { scope.launch { repository.callZone(it, client.serverClockOffsetMillis) } }
        }
        // A point captured → sound + announcement. As long as no owners are known yet (first state),
        // nothing is announced.
        for (p in s.points) {
            val owner = p.owner ?: continue
            val known = repository.pointOwners.containsKey(p.name)
            val wasOwner = repository.pointOwners[p.name]
            // An owner appearing for a point that was not known before is announced only if some
            // owners were already recorded, which keeps the first state silent.
            if (known && wasOwner != owner || !known && repository.pointOwners.isNotEmpty()) {
                repository.feedback.ping()
                repository.voice.captured(p.name, owner.value)
            }
        }
        // Points without an owner are stored with null, so they count as known on the next update.
        repository.pointOwners = s.points.associate { it.name to it.owner }
        // Take the ammo reserve from the server's current state.
        val after = repository.mutableState.value.me
        if (after != null) repository.gun.updateReserve(after.reserve)

        // Compare the states before and after the update → what changed for me?
        if (before != null && after != null) repository.onMyStateChanged(before, after, scope)
    }
}
