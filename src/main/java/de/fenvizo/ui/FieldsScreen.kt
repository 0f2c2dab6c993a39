package de.fenvizo.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import de.fenvizo.R
import de.fenvizo.ui.theme.Design

/**
 * Plain Text with the default font, unlike the field label, which uses the design body font.
 */
internal val nameTakenText: @Composable () -> Unit = { Text(stringResource(R.string.name_taken)) }
internal val fieldNameLabel: @Composable () -> Unit = { Text(stringResource(R.string.field_name), fontFamily = Design.current.bodyFont) }
