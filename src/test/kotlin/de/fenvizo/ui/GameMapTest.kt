/*
 * Hosts a battle royale in the real app on a field outlined through FieldsViewModel, once its
 * offline map has come from tileHost. A SimulatedPlayer on IO threads joins as the needed second
 * player, and @After cancels it and leaves the app. With the HUD up, the test waits for the
 * MapLibre style's GeoJSON sources for zone and players. It then checks the field source and the
 * style's tile URL on the host's own server, taps the map and waits for a ping feature.
 */
package de.fenvizo.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.FenviZoApp
import de.fenvizo.MainActivity
import de.fenvizo.client.GameClient
import de.fenvizo.game.GameRepository
import de.fenvizo.game.tileHost
import de.fenvizo.shared.GeoPoint
import de.fenvizo.simulator.SimulatedPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The HUD's map in the real app, hosting the game on a field whose offline map was downloaded. */
@RunWith(RobolectricTestRunner::class)
class GameMapTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Set inside the test and handed to AppHost.leave in leave.
     */
    private lateinit var app: ActivityScenario<MainActivity>
    private val botScope = CoroutineScope(Dispatchers.IO)

    @After
    fun leave() {
        // The bot stops first, then the app is left.
        botScope.cancel()
        AppHost.leave(app)
    }

    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).mapView() } }

    @Test
    fun aBattleRoyaleMapShowsTheFieldTheZoneAndThePlayersOnTheHostsMapAndATapPings() = tileHost(folder.newFolder()).use {
        // The phone stands on the field.
        val context = ApplicationProvider.getApplicationContext<FenviZoApp>()
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = context.getSystemService(LocationManager::class.java)!!
        // Every provider gets the same fresh fix with 5 m accuracy, stamped now, inside the
        // triangle outlined below, so whichever provider the app reads puts the phone on the
        // field.
        for (provider in locations.allProviders) shadowOf(locations).setLastKnownLocation(provider,
            Location(provider).apply { latitude = 48.1370; longitude = 11.5757; accuracy = 5f; time = System.currentTimeMillis() })
        app = AppHost.start()
        lateinit var activity: MainActivity
        app.onActivity { activity = it }
        val fields = ViewModelProvider(activity)[FieldsViewModel::class.java]
        // createField returns the new field's id, used for the outline, the offline state and the
        // tile URL.
        val id = fields.createField()
        fields.editOutline(fields.library.value.field(id)!!)
        // In outline editing each tap adds a corner, so these three points make a triangle.
        listOf(GeoPoint(48.1365, 11.5750), GeoPoint(48.1375, 11.5755), GeoPoint(48.1368, 11.5765)).forEach(fields::tap)
        fields.save()
        // The lambda ignores the screen texts and polls the view model's offline states until this
        // field's is READY.
        AppHost.waitFor("the offline map") { _ -> fields.offline.value[id]?.state == OfflineStatus.State.READY }
        // Stores a battle royale profile on this field as the last profile, so the game hosted
        // next uses that mode and field.
        activity.games.store.lastProfile = activity.games.hostProfile.copy(modeId = GameRepository.BATTLE_ROYALE_MODE, fieldId = id)

        Screen.type("Ana", index = 0)
        Screen.click("HOST A GAME")
        // A battle royale needs a second player.
        SimulatedPlayer("Bot", botScope, GameClient.defaultHttpClient()).join(GameClient.urlFor("127.0.0.1"))
        AppHost.waitForText("Bot")
        Screen.click("START GAME")
        // Ammo appears once the HUD is up.
        AppHost.waitForText("Ammo")
        val view = activity.window.decorView.mapView()!!
        var map: MapLibreMap? = null
        view.getMapAsync { map = it }
        // Features of one GeoJSON source in the style, or an empty list when the source or its
        // data is missing.
        fun Style.features(id: String) = getSourceAs<GeoJsonSource>(id)?.features?.features().orEmpty()
        AppHost.waitFor("the zone and the players on the map") { _ ->
            map?.style?.let { it.features("game-zone").isNotEmpty() && it.features("game-players").isNotEmpty() } == true
        }
        val style = map!!.style!!
        // The style must load tiles from the host's server on loopback port 8765 under this
        // field's id; the style JSON is the failure message.
        assertTrue(style.json, style.json!!.contains("127.0.0.1:8765/map/$id/"))
        // The field's outline is a single feature.
        assertEquals(1, style.features("game-field").size)
        // The zone's feature carries a hazard property.
        assertTrue(style.features("game-zone").single().hasProperty("hazard"))

        val time = SystemClock.uptimeMillis()
        // A tap in the middle of the map: down, then up 50 ms later.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0))
        // The tap must end up as a feature in the pings source.
        AppHost.waitFor("the ping on the map") { _ -> style.features("game-pings").isNotEmpty() }
    }
}
