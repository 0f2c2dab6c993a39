package de.fenvizo.ui

import android.os.Build
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.fenvizo.R
import de.fenvizo.ui.theme.Design

// App version, Android release and device model shown in the debug list.
internal val debugAppSection: @Composable LazyItemScope.() -> Unit = { Section(stringResource(R.string.debug_app)) {
    // The version is a fixed literal here, not read from the package, so it must be changed by
    // hand with each release.
    Value(stringResource(R.string.debug_version), "1.5.0")
    // Joins release name and SDK level, e.g. "14 (API 34)".
    Value(stringResource(R.string.debug_android), Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")")
    Value(stringResource(R.string.debug_device), Build.MANUFACTURER + " " + Build.MODEL)
} }

/**
 * The top padding separates the header from the section above it.
 */
internal val hitsHeader: @Composable LazyItemScope.() -> Unit = { Label(stringResource(R.string.hits).uppercase(), Modifier.padding(top = 8.dp)) }

internal val noHitsText: @Composable LazyItemScope.() -> Unit = { Body(stringResource(R.string.no_hits), color = Design.current.textMuted) }
