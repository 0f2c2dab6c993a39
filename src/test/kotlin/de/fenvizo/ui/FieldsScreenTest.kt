/*
 * Exercises the field and map editor, partly through the real app and partly through a
 * FieldsViewModel built here around the test's own stores. The lazily made OfflineMap,
 * LibraryStore and OfflineKeeper are shared by viewModel() and the test bodies, so what a test
 * saves through store is what the screen or view model sees. open() shows FieldsScreen alone in a
 * plain ComponentActivity. tapMap finds the MapLibre view, waits for its style and sends raw touch
 * events. PREVIEWS is checked by a key prefix built from the boundary's hashCode to tell that a
 * field's preview was drawn.
 */
package de.fenvizo.ui

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.fenvizo.FenviZoApp
import de.fenvizo.MainActivity
import de.fenvizo.game.GameDiscovery
import de.fenvizo.game.GameHistory
import de.fenvizo.game.GameHost
import de.fenvizo.game.GameRepository
import de.fenvizo.game.LibraryStore
import de.fenvizo.game.LocationTracker
import de.fenvizo.game.OfflineKeeper
import de.fenvizo.game.OfflineMap
import de.fenvizo.game.ScreenWaker
import de.fenvizo.game.TeamVoice
import de.fenvizo.game.WifiKeeper
import de.fenvizo.game.outlinedField
import de.fenvizo.game.tileHost
import de.fenvizo.gun.GameFeedback
import de.fenvizo.gun.GunRepository
import de.fenvizo.gun.GunStore
import de.fenvizo.settings.SettingsStore
import de.fenvizo.shared.GeoPoint
import de.fenvizo.shared.PoiCode
import de.fenvizo.shared.PoiType
import de.fenvizo.shared.TeamId
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.ui.Screen.click
import de.fenvizo.ui.Screen.settle
import de.fenvizo.ui.Screen.texts
import de.fenvizo.ui.Screen.type
import de.fenvizo.ui.theme.Designs
import de.fenvizo.ui.theme.FenviZoTheme
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The default application is a plain Application; only the first test swaps in FenviZoApp to run
 * MainActivity with its own view model.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h1400dp")
class FieldsScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so each store is built on first use and one instance is shared by keeper, the view
     * model and the test body.
     */
    private val offlineMap by lazy { OfflineMap(app) }
    private val store by lazy { LibraryStore(app, GunStore(app), offlineMap) }
    private val keeper by lazy { OfflineKeeper(offlineMap, store) }

    /**
     * FieldsViewModel takes a GameRepository, so a full one is built here; only its library and
     * offline map are the shared ones above.
     */
    private fun viewModel(): FieldsViewModel {
        val settings = SettingsStore(app)
        val feedback = GameFeedback(app, settings)
        val gunStore = GunStore(app)
        val repository = GameRepository(
            GunRepository(app, gunStore, feedback), gunStore, GameHost(app, offlineMap), GameDiscovery(app), WifiKeeper(app), feedback,
            VoiceAnnouncer(app, settings), GameHistory(app, gunStore), LocationTracker(app), store, TeamVoice(app, feedback, settings), settings, ScreenWaker(app),
        )
        return FieldsViewModel(store, offlineMap, keeper, repository)
    }

    private fun open(): ComponentActivity {
        val viewModel = viewModel()
        // setup() takes the activity through create, start and resume before the content is set.
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { FenviZoTheme(Designs.all.first()) { FieldsScreen(onClose = {}, viewModel = viewModel) } }
            settle()
        }
    }

    /**
     * Depth-first search for the first MapView under this view; null if there is none.
     */
    private fun View.mapView(): MapView? =
        this as? MapView ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).mapView() } }

    /** Waits for the editor's map to take touches, then taps it [dx], [dy] px from its middle for each pair. */
    private fun ComponentActivity.tapMap(vararg at: Pair<Float, Float>) {
        // The !! fails the test when the screen shows no map.
        val view = window.decorView.mapView()!!
        var map: MapLibreMap? = null
        // getMapAsync calls back once the map object exists; touches are sent only after its style
        // has also loaded.
        view.getMapAsync { map = it }
        settle { map?.style != null }
        for ((dx, dy) in at) {
            val time = SystemClock.uptimeMillis()
            // A down and an up at the same point 50 ms apart make a tap at the view's middle
            // shifted by dx, dy, so (-60, -60) lands up and to the left.
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f + dx, view.height / 2f + dy, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, view.width / 2f + dx, view.height / 2f + dy, 0))
            // A tap counts once no second one follows.
            settle { SystemClock.uptimeMillis() > time + 400 }
        }
    }

    /** In the real app, opened from its menu: the fields screen's own view model sees the library. */
    @Test
    @Config(application = FenviZoApp::class)
    fun aFieldIsCreatedOutlinedPreviewedGivenMarkersRenamedAndDeleted() = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        // The editor starts where the phone last was.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // A GPS fix at 48.137, 11.575 that the app can read as the last known location.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.137; longitude = 11.575 })
        lateinit var activity: MainActivity
        scenario.onActivity { activity = it }
        // Waits until the first screen shows any text before using its menu.
        settle { texts().isNotEmpty() }
        click("Fields and maps")
        // Fetches the activity-scoped FieldsViewModel on each call, so every assertion reads the
        // library as it stands right then.
        val library = { ViewModelProvider(activity)[FieldsViewModel::class.java].library.value }

        click("NEW FIELD")
        // A new field in an empty library is named Field 1.
        assertEquals("Field 1", library().liveFields.single().name)
        click("EDIT FIELD BOUNDARY")
        // Two taps above the middle, one left and one right, and one below it outline a triangle.
        activity.tapMap(-60f to -60f, 60f to -60f, 0f to 60f)
        click("SET")
        val field = library().liveFields.single()
        // Each tap adds one boundary point, so three taps give three.
        assertEquals(3, field.boundary.size)
        // Preview keys begin with the boundary's hashCode and a colon, so this waits for the new
        // outline's preview.
        settle { PREVIEWS.snapshot().keys.any { it.startsWith("${field.boundary.hashCode()}:") } }

        click("NEW MAP")
        click("EDIT MARKERS")
        // One tap in the middle places the marker kind chosen by default, the first of
        // PLACEABLE_CARDS.
        activity.tapMap(0f to 0f)
        click("SAVE")
        assertEquals(listOf(PLACEABLE_CARDS.first().text), library().mapsOf(field.id).single().markers.map { it.code })
        // The map's summary line counts its markers and names its modes.
        settle { "1 marker · All modes" in texts() }

        type("Home")
        // The name is stored as it is typed, with no separate save.
        assertEquals("Home", library().liveFields.single().name)
        click("DELETE FIELD")
        click("YES")
        settle { "No fields yet" in texts() }
        // After YES the library holds no fields at all.
        assertEquals(emptyList<Any>(), library().liveFields)
    }

    @Test
    fun anOutlinedFieldDownloadsItsOfflineMapFromTheTileHost() = tileHost(folder.newFolder()).use {
        val field = outlinedField(store)
        val progress = mutableListOf<Float>()
        // Unconfined starts collecting at once on the emitting thread, so every progress value is
        // recorded as it comes; only the second part of each pair is kept.
        CoroutineScope(Dispatchers.Unconfined).launch { offlineMap.progress.collect { p -> p?.let { progress += it.second } } }
        // Started before the screen opens, so downloads can run while the field is shown.
        keeper.start()
        open()
        settle { PREVIEWS.snapshot().keys.any { it.startsWith("${field.boundary.hashCode()}:") } }
        // A boundary changed while the list shows the field (a merged library) gets its own preview.
        val moved = field.boundary.map { GeoPoint(it.latitude + 0.0001, it.longitude) }
        store.save(field.copy(boundary = moved))
        settle { PREVIEWS.snapshot().keys.any { it.startsWith("${moved.hashCode()}:") } }
        click(field.name)
        settle { "Offline map ready" in texts() }
        // The last progress reported must be 1f, a finished download.
        assertEquals(1f, progress.last())
    }

    @Test
    fun aUniqueMarkerMovesAndALongPressTakesOnlyWhatIsNear() {
        // Works on the view model alone, with no screen shown.
        val viewModel = viewModel()
        val field = outlinedField(store)
        store.createMap(field.id)
        viewModel.editMarkers(store.library.value.mapsOf(field.id).single())
        val base = PoiCode.base(TeamId(0))
        // A team base is unique on a map: the second tap moves it from 1.0 to 2.0 instead of
        // adding one, as the final list shows.
        viewModel.choose(base)
        viewModel.tap(GeoPoint(1.0, 0.0))
        viewModel.tap(GeoPoint(2.0, 0.0))
        // Ammo markers are not unique, so the taps at 3.0 and 4.0 both stay.
        viewModel.choose(PoiCode(PoiType.AMMO))
        viewModel.tap(GeoPoint(3.0, 0.0))
        viewModel.tap(GeoPoint(4.0, 0.0))
        // 10 dp per degree of latitude
        val dp = { a: GeoPoint, b: GeoPoint -> abs(a.latitude - b.latitude) * 10 }
        // At 7.0 the nearest marker, the ammo at 4.0, is 3 degrees away, 30 dp, and nothing is
        // taken, so false comes back.
        assertFalse(viewModel.longPress(GeoPoint(7.0, 0.0), dp))
        // At 3.4 the ammo at 3.0 is 4 dp away, the ammo at 4.0 is 6 dp and the base at 2.0 is 14
        // dp; only the first is taken, leaving the base at 2.0 and ammo at 4.0.
        assertTrue(viewModel.longPress(GeoPoint(3.4, 0.0), dp))
        // The edits reach the store only with save.
        viewModel.save()
        val markers = store.library.value.mapsOf(field.id).single().markers
        assertEquals(listOf(base.text to 2.0, PoiCode(PoiType.AMMO).text to 4.0), markers.map { it.code to it.latitude })
    }
}
