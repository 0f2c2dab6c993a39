package de.fenvizo.game

import de.fenvizo.client.GameClient
import de.fenvizo.shared.Phase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Watches the lobby: puts the player list, host info, phase, start countdown and current profile
 * into the state. Takes the weapon choice from the profile, sets the host profile when hosting a
 * lobby without a profile, and starts or stops the countdown when the start time changes.
 */
suspend fun GameRepository.collectLobby(c: GameClient, scope: CoroutineScope) {
    c.lobby.filterNotNull().collect { l ->
        l.profile?.let {
            gun.setWeaponChoice(it.weaponChoice)
        }
        // Only a host in the lobby whose lobby has no profile sends its own profile, and this
        // repeats on each such update until one arrives.
        val autoSetHostProfile = mutableState.value.isHost && l.phase == Phase.LOBBY && l.profile == null
        if (autoSetHostProfile) {
            scope.launch { c.setProfile(hostProfile) }
        }
        // Turns the relative delay into a local wall-clock time, for example now 1000 plus 5000
        // gives 6000.
        val startsAt = l.startsInMillis?.let { System.currentTimeMillis() + it }
        // Start or stop the countdown when the start time appeared or went away.
        if ((startsAt == null) != (mutableState.value.startsAtMillis == null)) {
            // Only a change between null and non-null reaches the countdown, so a new start time
            // that is still set does not restart it.
            onCountdown(startsAt, scope)
        }
        mutableState.update {
            it.copy(
                phase = l.phase,
                players = l.players,
                profile = l.profile ?: it.profile,
                hostName = l.hostName,
                map = l.map,
                startsAtMillis = startsAt,
            )
        }
    }
}
