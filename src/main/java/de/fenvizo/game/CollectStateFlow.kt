package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.client.KillFeed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Beobachtet den [GameClient.state]-Flow und pflegt [mutableState]. */
internal suspend fun collectStateFlow(
    client: GameClient,
    repository: GameRepository,
    scope: CoroutineScope,
) {
    client.state.filterNotNull().collect { s ->
        // Für die Änderungserkennung (Feedback + Sprachansagen) die Zustände vor/nach merken.
        val before = repository.mutableState.value.me
        val prior = repository.mutableState.value.teamScores.associate { it.team to it.tickets }
        // „Team ohne Respawns": Tickets eines Teams sind von über 0 auf genau 0 gefallen.
        for (now in s.teamScores) {
            val had = prior[now.team]
            // A team that was never seen before, or that was already at 0, never triggers the
            // announcement; it fires only on the drop from above 0 to exactly 0.
            if (had != null && had > 0 && now.tickets == 0) {
                repository.voice.noRespawns(now.team.value)
            }
        }
        // Zeitstempel für die neuen Killfeed-Einträge dieses Updates.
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
                // Ende aus dem laufenden Angriff übernehmen, sonst das bisherige behalten.
                endMillis = s.assault?.endMillis ?: it.endMillis,
                serverOffsetMillis = client.serverClockOffsetMillis,
                feed = (takedowns.reversed() + it.feed).take(30),
            )
        }
        // Neue Einschläge → kurzer Ton + Ansage (Granate oder Luftschlag).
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
        // Neue Zone → Ansage; nur beim Wechsel.
        if (s.zone != repository.announcedZone) {
            repository.announcedZone = s.zone
            // Laufende Ansagen der vorherigen Zone abbrechen.
            repository.zoneCalls?.cancel()
            // A null zone only cancels the running announcements and starts nothing new.
            repository.zoneCalls = s.zone?.let { scope.launch { repository.callZone(it, client.serverClockOffsetMillis) } }
        }
        // Ein Punkt erobert → Ton + Ansage. Solange noch keine Besitzer bekannt sind (erster Stand),
        // gibt es keine Ansage.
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
        // Munitionsvorrat aus dem aktuellen Serverstand übernehmen.
        val after = repository.mutableState.value.me
        if (after != null) repository.gun.updateReserve(after.reserve)

        // Zustände vor und nach dem Update vergleichen → was hat sich für mich geändert?
        if (before != null && after != null) repository.onMyStateChanged(before, after, scope)
    }
}
