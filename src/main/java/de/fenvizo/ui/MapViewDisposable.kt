package de.fenvizo.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.maplibre.android.maps.MapView

private class MapViewDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first keeps it from re-driving the destroyed map.
        lifecycle.removeObserver(observer)
        // MapView lifecycle calls must run in this order, pause before stop before destroy,
        // mirroring Android teardown.
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
