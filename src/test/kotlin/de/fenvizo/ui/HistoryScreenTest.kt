/*
 * Seeds one finished ranked game into this phone's history and the host's stats, then walks the
 * Statistics screen from the first screen's menu. It checks career figures, removes a player,
 * opens the game, exports it as CSV through the share chooser and deletes it. Both stores get the
 * same GameStats, whose rating changes come from PlayerRatings.afterGame on an empty rating map.
 */
package de.fenvizo.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.FenviZoApp
import de.fenvizo.MainActivity
import de.fenvizo.shared.EndReason
import de.fenvizo.shared.GameProfile
import de.fenvizo.shared.GameStats
import de.fenvizo.shared.GunId
import de.fenvizo.shared.KillEntry
import de.fenvizo.shared.PlayerStats
import de.fenvizo.shared.ProfileId
import de.fenvizo.shared.Weapon
import de.fenvizo.stats.PlayerRatings
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.Screen.texts
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = FenviZoApp::class, qualifiers = "w400dp-h2000dp")
class HistoryScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun aRankedGameIsListedOpenedExportedAndDeletedAndAHostPlayerRemoved() = Screen.launch().use { scenario ->
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // A ranked game played earlier, as this phone's history and its hosted games keep it.
        val games = activity.games
        // The game ended a minute ago and, starting 95 000 ms earlier, lasted 1:35.
        val end = System.currentTimeMillis() - 60_000
        val played = GameStats(
            "g1", GameProfile("Evening", "ffa", ranked = true), end - 95_000, end, EndReason.TIME_UP,
            listOf(
                PlayerStats(games.history.me, "Ann", GunId(1), kills = 3, deaths = 1, shots = 10, hitsLanded = 4, hitsByWeapon = mapOf(Weapon.SNIPER.id to 4)),
                PlayerStats(ProfileId("bob"), "Bob", GunId(2), kills = 1, deaths = 3, shots = 8, hitsLanded = 2),
            ),
            listOf(KillEntry(65_000, GunId(1), GunId(2))),
        )
        // With an empty rating map as the start, the changes are those of players with no earlier
        // ratings.
        val game = played.copy(ratings = PlayerRatings.afterGame(emptyMap(), played).changes)
        games.host.hostStats.update { it.copy(games = it.games + game) }
        games.history.save(game)
        // From the menu of the first screen
        click("Statistics")
        settle { "Bob" in texts() }
        // Career: 3 kills for 1 death, one game won, 4 of 10 shots, the sniper hit most
        listOf("3.00", "100 %", "40 %", "Sniper", "Evening", "Ann").forEach { assertTrue("$it in ${texts()}", it in texts()) }

        // Index 1 picks the second Remove player button, Bob's, as the wait below expects.
        click("Remove player", 1)
        click("YES")
        settle { "Bob" !in texts() }

        click("Evening")
        // 1:05 is the kill's time of 65 000 ms; Ann → Bob is the kill by gun 1 on gun 2.
        listOf("YOUR GAME", "1:05", "Ann → Bob").forEach { assertTrue(it, it in texts()) }
        // The 95 s game length shows as 1:35 at the end of a line.
        assertTrue(texts().any { it.endsWith(" · 1:35") } && texts().any { it.startsWith("Up ") })

        click("EXPORT")
        // EXPORT starts a chooser whose EXTRA_INTENT is the share intent, and its streams are the
        // exported files.
        val shared = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val files = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val csv = app.contentResolver.openInputStream(files[0])!!.reader().readText()
        // The first line after the header must begin with 1,Ann.
        assertTrue(csv, csv.lines()[1].startsWith("1,Ann,"))

        click("DELETE GAME")
        click("YES")
        settle { "No games yet" in texts() }
        // Deleting must also empty the games folder in the app's files.
        settle { File(app.filesDir, "games").list().orEmpty().isEmpty() }
    }
}
