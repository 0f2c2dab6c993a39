package de.fenvizo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.fenvizo.R
import de.fenvizo.game.GameUiState
import de.fenvizo.shared.PlayerState
import de.fenvizo.shared.Weapon
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.GameColors

/** True when [state]'s tactical items may be shown: to spectators, to teammates, or while the
 * local player's sonar runs. */
@Composable
fun showsTacticals(game: GameUiState, state: PlayerState): Boolean =
    game.watching || (game.teamMode && game.me?.team != null && state.team == game.me?.team) ||
        sonarOn(game)

/** True while the local player's sonar reveal is still running. */
@Composable
private fun sonarOn(game: GameUiState): Boolean {
    // No end time means sonar was never started, so it counts as off.
    val until = game.sonarUntilMillis ?: return false
    // The end time is compared with server time, so the reveal ends at the same moment on every
    // client whatever the local clock says.
    return until > rememberServerNow(game.serverOffsetMillis)
}

/** The durable tactical items a player holds: the aimable weapons in their order (the chosen one
 * lit), the airstrikes, the grenade (red while armed), the sonar pings and the hazard-shield (lit
 * green while the shield is up) — rendered as small glyphs. [size] is the glyph size. [alpha]
 * fades the whole cluster. */
@Composable
fun TacticalIcons(state: PlayerState, game: GameUiState, size: Dp, modifier: Modifier = Modifier, alpha: Float = 1f) {
    val now = rememberServerNow(game.serverOffsetMillis)
    // alpha is applied to each colour rather than to the Row, so the red armed and green shield
    // colours fade together with the rest.
    val dim = Design.current.textSoft.copy(alpha = alpha)
    val lit = Design.current.accent.copy(alpha = alpha)
    // A null shield end counts as 0, which is never after the current server time, so no shield
    // reads as not active.
    val shieldActive = (state.shieldedUntilMillis ?: 0L) > now
    Row(
        modifier = modifier.clipToBounds(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Ids that Weapon.byId does not resolve are skipped, so the cluster shows only known
        // weapons, in the stored order.
        state.weapons.mapNotNull { Weapon.byId(it) }.forEach { w ->
            Icon(
                weaponIcon(w), weaponName(w), Modifier.size(size),
                if (w.id == state.weapon) lit else dim,
            )
        }
        // One glyph per airstrike, so the count is read off by the number of icons; sonars below
        // work the same way.
        repeat(state.airstrikes) {
            Icon(airstrikeIcon, stringResource(R.string.airstrike_item), Modifier.size(size), lit)
        }
        // Grenades get a single glyph however many are held.
        if (state.grenades > 0) {
            // Red only while it is armed — an unarmed grenade stays a calm lit glyph.
            val armed = state.grenadeFuseUntilMillis != null
            Icon(
                if (armed) grenadeArmedIcon else grenadeIcon,
                stringResource(R.string.grenade_item), Modifier.size(size),
                if (armed) GameColors.hit.copy(alpha = alpha) else lit,
            )
        }
        repeat(state.sonars) {
            Icon(sonarIcon, stringResource(R.string.sonar_item), Modifier.size(size), lit)
        }
        // The glyph also shows while the shield is up with none left in stock, so a shield in use
        // stays visible after its last charge is spent.
        if (state.hazardShields > 0 || shieldActive) {
            // Lit green while the shield is up now; calm lit while one is only carried.
            Icon(
                hazardShieldIcon, stringResource(R.string.hazard_shield_item), Modifier.size(size),
                if (shieldActive) GameColors.ok.copy(alpha = alpha) else lit,
            )
        }
    }
}

// ── Sonar panel ──────────────────────────────────────────────────────────────

/** How many revealed enemies the sonar panel lists. */
private const val SONAR_CARD_ROWS = 8

/** The sonar reveal panel. While the local player's sonar runs, every revealed opponent gets a
 * row: name, drawn weapon, and its tactical status. Hidden for spectators. */
@Composable
fun SonarCard(game: GameUiState, modifier: Modifier = Modifier) {
    if (game.watching || !sonarOn(game)) return
    val myTeam = game.me?.team
    // Rows exclude the local gun and anyone eliminated; a player who is not alive but not
    // eliminated still gets a row, drawn in the muted text colour.
    val rows = game.states.filter {
        // Outside team mode, or when the local player has no team, every other live player is
        // revealed; in team mode only players of other teams are listed.
        it.gunId != game.gunId && !it.eliminated &&
            (!game.teamMode || myTeam == null || it.team != myTeam)
    }
    // Nothing to reveal means no panel at all, not an empty card with only a title.
    if (rows.isEmpty()) return
    Column(
        modifier = modifier
            .widthIn(max = 220.dp)
            .background(Design.current.surface.copy(alpha = 0.92f), Design.current.buttonShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(sonarIcon, null, Modifier.size(14.dp), Design.current.accent)
            Label(
                stringResource(R.string.sonar_card_title).uppercase(),
                color = Design.current.accent,
                tracking = 1.sp,
                size = 11.sp,
            )
        }
        // At most SONAR_CARD_ROWS opponents are listed, in the order of game.states; the rest are
        // dropped silently.
        rows.take(SONAR_CARD_ROWS).forEach { p ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    game.nameOf(p.gunId),
                    modifier = Modifier.weight(1f, fill = false),
                    color = if (p.alive) Design.current.text else Design.current.textMuted,
                    fontSize = 13.sp,
                    fontFamily = Design.current.displayFont,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // An unknown or absent weapon id draws no glyph rather than a placeholder.
                Weapon.byId(p.weapon)?.let {
                    Icon(weaponIcon(it), weaponName(it), Modifier.size(18.dp), Design.current.text)
                }
                // The rest of their bar. The weapon already got its large glyph above; drawing it
                // again inside the bar would say it twice, so it leaves the held weapons too.
                TacticalIcons(p.copy(weapon = null, weapons = p.weapons.filter { it != p.weapon }), game, 14.dp)
            }
        }
    }
}

/** The hazard shield: a shield outline carrying a bolt, drawn on a 24×24 viewport. */
val hazardShieldIcon: ImageVector by lazy {
    // The drawing colour is white so that the tint passed to Icon decides its colour on screen.
    ImageVector.Builder(
        "HazardShield",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).addPath(
        PathParser().parsePathString(
            "M12,2 L20,5 L20,11 C20,16 16.5,20 12,22 C7.5,20 4,16 4,11 L4,5 Z",
        ).toNodes(),
        stroke = SolidColor(Color.White),
        strokeLineWidth = 1.8f,
    ).addPath(
        PathParser().parsePathString(
            // the bolt
            "M13,6 L8.5,13 L11.5,13 L10.5,18 L15.5,10.5 L12.5,10.5 Z",
        ).toNodes(),
        fill = SolidColor(Color.White),
    ).build()
}

/** A white 24×24 glyph from path strings, stroked ([stroke]) or filled. */
private fun glyph(name: String, vararg paths: Pair<String, Boolean>): ImageVector =
    paths.fold(ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)) { builder, (path, stroke) ->
        val nodes = PathParser().parsePathString(path).toNodes()
        if (stroke) builder.addPath(nodes, stroke = SolidColor(Color.White), strokeLineWidth = 1.8f)
        else builder.addPath(nodes, fill = SolidColor(Color.White))
    }.build()

/** The airstrike: a plane seen from above. */
val airstrikeIcon: ImageVector by lazy {
    glyph("Airstrike", "M12,2 L13.5,9 L21,13 L21,15 L13.5,13 L13,19 L16,21 L16,22 L12,21 L8,22 L8,21 L11,19 L10.5,13 L3,15 L3,13 L10.5,9 Z" to false)
}

/** The grenade: a round body under a lever and ring. */
val grenadeIcon: ImageVector by lazy {
    glyph("Grenade", "M12,22 A7,7 0 1,1 12.01,22 Z" to true, "M10,7 L10,5 L15,5 L15,7" to true, "M15,5 L19,3" to true)
}

/** The armed grenade: the body filled, the ring pulled away. */
val grenadeArmedIcon: ImageVector by lazy {
    glyph("GrenadeArmed", "M12,22 A7,7 0 1,1 12.01,22 Z" to false, "M10,7 L10,5 L15,5 L15,7" to true, "M18,2 A2,2 0 1,1 18.01,2 Z" to true)
}

/** The sonar: a dot with two rings. */
val sonarIcon: ImageVector by lazy {
    glyph("Sonar", "M12,14 A2,2 0 1,1 12.01,14 Z" to false, "M12,18 A6,6 0 1,1 12.01,18 Z" to true, "M12,22 A10,10 0 1,1 12.01,22 Z" to true)
}
