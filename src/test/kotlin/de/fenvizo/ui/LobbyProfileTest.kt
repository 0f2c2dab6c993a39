/*
 * Checks in the real app how the host's lobby takes a field and a map from the library and reports
 * what a mode lacks on that map. hostWithMap builds Field 1 and Map 1 through the activity's
 * FieldsViewModel with one marker per code, then hosts as Ana. Its first block runs between those
 * steps, while the home screen is still up. tap clicks and then waits for the text the change
 * brings, so each step works on the lobby the server sent back for the step before. @After leaves
 * the app.
 */
package de.fenvizo.ui

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import de.fenvizo.MainActivity
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.TeamId
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The host's game profile in the lobby of the real app: field and map from the library, the map's issues, ranked games. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class LobbyProfileTest {
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun leave() {
        AppHost.leave(app)
    }

    /** Hosts a game once "Fields and maps" holds Field 1 with Map 1, whose markers are [codes]; [first] runs before. */
    private fun hostWithMap(vararg codes: PoiCode, first: () -> Unit = {}) {
        app = AppHost.start()
        app.onActivity { activity ->
            val fields = ViewModelProvider(activity)[FieldsViewModel::class.java]
            val field = fields.createField()
            fields.createMap(field)
            fields.editMarkers(fields.library.value.mapsOf(field).single())
            // Each code is chosen and then placed 0.0002 degrees further north than the one
            // before, so no two markers share a spot.
            codes.forEachIndexed { i, code -> fields.choose(code); fields.tap(GeoPoint(48.137 + i * 0.0002, 11.575)) }
            fields.save()
        }
        // Runs before hosting, while the home screen and its menu are shown.
        first()
        Screen.type("Ana", index = 0)
        Screen.click("HOST A GAME")
        // START GAME shows once the lobby is up.
        AppHost.waitForText("START GAME")
    }

    /** Each tap waits for the server's lobby to show what it changed, as the next tap builds on it. */
    private fun tap(name: String, shows: String) {
        Screen.click(name)
        AppHost.waitForText(shows)
    }

    @Test
    fun theChosenFieldAndMapPlayDominationAndCaptureTheFlag() {
        // A control point ALPHA and a base for each of teams 0 and 1, used here by domination and
        // then by capture the flag.
        hostWithMap(PoiCode(PoiType.CONTROL_POINT, "ALPHA"), PoiCode.base(TeamId(0)), PoiCode.base(TeamId(1)))
        tap("Field 1", "Map 1")
        tap("Map 1", "Any mode")
        tap("Domination", "Control points: ALPHA · From the map")
        Screen.click("START GAME")
        AppHost.waitFor("the control point") { "Ammo" in it && "A" in it }

        Screen.click("END GAME")
        tap("YES", "Game over")
        // No field or map is picked again after NEW LOBBY, so capture the flag starts on the ones
        // chosen before.
        tap("NEW LOBBY", "START GAME")
        tap("Capture the flag", "Bring the enemy flag to your base.")
        Screen.click("START GAME")
        AppHost.waitFor("the flags") { "Ammo" in it && "/3" in it && "AT HOME" in it }
    }

    @Test
    fun aMapWithIssuesShowsThemAndTheRefusedStartSaysWhy() {
        // Only team 0 gets a base; the lobby below names the missing one as team 2.
        hostWithMap(PoiCode.base(TeamId(0)))
        tap("Capture the flag", "Bring the enemy flag to your base.")
        // hostWithMap places markers only, so the field has no boundary.
        tap("Field 1", "No boundary · Maps 1")
        tap("Map 1", "Any mode")
        assertTrue(Screen.texts().toString(), "✗ Bases missing for teams 2" in Screen.texts())
        // The refused start shows why in the lobby.
        tap("START GAME", "Capture the flag needs a base for each team on the map.")
    }

    @Test
    fun aMapWithOnlyAlphaSaysWhatAssaultAndCaptureTheFlagLackOnTheFieldScreenAndInTheLobby() {
        // ALPHA alone: assault also lacks BRAVO and capture the flag has no markers for its mode.
        hostWithMap(PoiCode(PoiType.CONTROL_POINT, "ALPHA")) {
            Screen.click("Fields and maps")
            tap("Field 1", "✗ Assault: Control points missing from the map: BRAVO")
            assertTrue(Screen.texts().toString(), "✗ Capture the flag: No map markers for this mode." in Screen.texts())
            Screen.click("Back")
            // Two Backs lead out of the field and the fields list, so the home screen is up for
            // hosting.
            Screen.click("Back")
        }
        // Domination also finds no markers it can use.
        tap("Domination", "✗ No map markers for this mode.")
        tap("Capture the flag", "Bring the enemy flag to your base.")
        tap("Field 1", "No boundary · Maps 1")
        tap("Map 1", "Any mode")
        assertTrue(Screen.texts().toString(), "✗ No map markers for this mode." in Screen.texts())
        tap("Assault", "✗ Control points missing from the map: BRAVO")
    }

    @Test
    fun aRankedGameOnceEndedIsListedUnderStatistics() {
        app = AppHost.start()
        Screen.type("Ana", index = 0)
        tap("HOST A GAME", "START GAME")
        // Ranked is switched on in the lobby; the wait below reads the profile from the app's game
        // state.
        Screen.click("Ranked")
        AppHost.waitFor("a ranked game") { _ -> var ranked = false; app.onActivity { ranked = it.games.state.value.profile?.ranked == true }; ranked }
        Screen.click("START GAME")
        AppHost.waitForText("Ammo")
        Screen.click("END GAME")
        tap("YES", "Game over")
        tap("BACK TO MENU", "HOST A GAME")
        // The ended ranked game is listed under Statistics with its mode's name.
        tap("Statistics", "Free For All")
    }
}
