package de.fenvizo.shared

/** A hit from the own team does no harm in team modes unless friendly fire is on. */
fun isHarmlessTeamHit(teamMode: Boolean, friendlyFire: Boolean, shooterTeam: TeamId?, myTeam: TeamId?): Boolean =
    teamMode && !friendlyFire && shooterTeam != null && shooterTeam == myTeam
