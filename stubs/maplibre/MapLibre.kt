// Stand-in for MapLibre Android's entry point (org.maplibre.android.MapLibre). The real SDK loads a
// native renderer built for Android, which can't load on the JVM build and test host; this keeps
// only the members the app calls.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** One instance per process, bound to the application context. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre =
            instance ?: MapLibre(context.applicationContext ?: context).also { instance = it }
    }
}
