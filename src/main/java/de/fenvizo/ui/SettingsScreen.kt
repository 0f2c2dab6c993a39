/*
 * Builds the app's settings screen as one scrolling column of titled sections: app language,
 * spoken announcements, effect volume and vibration, team voice, visual design, and a way into the
 * debug screen. Values come from the view model's settings and voiceAvailability flows. Most
 * controls write back through a view-model setter, so a control shows its new state only after the
 * flow emits the changed settings. The language choice goes straight to AppLanguage with the
 * hosting Activity instead. Private helpers (Section, SwitchRow, Hint, DesignCard) keep rows
 * uniform, and each design card is drawn in its own design's colors and fonts.
 */
package de.fenvizo.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.fenvizo.R
import de.fenvizo.settings.AppLanguage
import de.fenvizo.settings.VoiceAnnouncer
import de.fenvizo.ui.theme.Design
import de.fenvizo.ui.theme.Designs
import de.fenvizo.ui.theme.GameColors
import de.fenvizo.ui.theme.FenviZoDesign
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Intent action for the system's text-to-speech settings screen. It is only launched when the
 * voice availability is NO_VOICE, and a device without a matching activity is handled by catching
 * ActivityNotFoundException.
 */
private const val TTS_SETTINGS = "com.android.settings.TTS_SETTINGS"

/** "es" -> "Español". [java.util.Locale] writes each language in that language
 * itself – the list needs no translations of them. */
private fun languageName(tag: String): String {
    // Passing the same locale as both subject and display locale makes the name come out in its
    // own language. Kotlin's uppercase on the first character then capitalises it using root
    // rules.
    val locale = Locale.forLanguageTag(tag)
    return locale.getDisplayLanguage(locale).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

@Composable
fun SettingsScreen(
    onClose: () -> Unit,
    onOpenDebug: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel(),
) {
    // System back is routed to onClose, so the caller decides where to navigate instead of the
    // default back behaviour.
    BackHandler { onClose() }

    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state. Every control on the screen redraws from these two values.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    val availability by viewModel.voiceAvailability.collectAsStateWithLifecycle()
    // The context is cast to Activity further down for language changes. If it is not an Activity,
    // those clicks do nothing.
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            text = stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineMedium,
        )

        // --- General: language ---
        Section(stringResource(R.string.settings_general_section)) {
            // Empty tag = the system language, otherwise the language chosen for the app.
            val current = remember { AppLanguage.current(context) }
            // The remember has no key, so current is read once when this section first composes.
            // The radio state and the bold menu entry follow that value until the screen is
            // composed anew.
            val forced = current.isNotEmpty()
            var menuOpen by remember { mutableStateOf(false) }

            Text(
                text = stringResource(R.string.settings_language),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The whole row is the selectable target and the RadioButton below gets onClick =
            // null. This gives the row one touch area and one accessibility node with the
            // radio-button role.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = TouchTarget)
                    .selectable(
                        selected = !forced,
                        role = Role.RadioButton,
                        onClick = {
                            (context as? Activity)?.let { AppLanguage.set(it, "") }
                        },
                    ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = !forced, onClick = null)
                ShrinkText(
                    stringResource(R.string.settings_language_system),
                    Modifier.padding(start = 12.dp),
                    MaterialTheme.typography.bodyLarge,
                )
            }

            Box {
                // Tapping the forced-language row only opens the menu. The language changes only
                // when an entry is picked, and dismissing the menu leaves the setting as it was.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = TouchTarget)
                        .selectable(
                            selected = forced,
                            role = Role.RadioButton,
                            onClick = { menuOpen = true },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = forced, onClick = null)
                    ShrinkText(
                        stringResource(R.string.settings_language_forced),
                        Modifier.padding(start = 12.dp).weight(1f),
                        MaterialTheme.typography.bodyLarge,
                    )
                    // Shows the forced language's name before the arrow, for example "Español  ▾".
                    // With the system language only "▾" appears, so languageName is never called
                    // with the empty tag here.
                    ShrinkText(
                        text = (if (forced) languageName(current) + "  " else "") + "▾",
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = Design.current.accent,
                        ),
                    )
                }
                DropdownMenu(
                    expanded = menuOpen,
                    onDismissRequest = { menuOpen = false },
                    containerColor = Design.current.surface,
                ) {
                    // Each forceable tag is listed by its own-language name, and the one equal to
                    // current is drawn bold. Picking a tag closes the menu first, then hands the
                    // tag to AppLanguage.set.
                    for (tag in AppLanguage.forceable) {
                        DropdownMenuItem(
                            text = {
                                Text(
                                    languageName(tag),
                                    style = MaterialTheme.typography.bodyLarge,
                                    fontWeight = if (tag == current) FontWeight.Bold
                                    else FontWeight.Normal,
                                )
                            },
                            onClick = {
                                menuOpen = false
                                (context as? Activity)?.let { AppLanguage.set(it, tag) }
                            },
                        )
                    }
                }
            }
        }

        // --- Voice ---
        Section(stringResource(R.string.settings_voice_section)) {
            // A tap flips settings.voice through setVoice. The switch mirrors the value that comes
            // back from the settings flow.
            SwitchRow(
                stringResource(R.string.settings_voice),
                settings.voice,
                viewModel::setVoice,
            )
            Hint(stringResource(R.string.settings_voice_hint))
            // Without a working voice there is nothing to test; a warning
            // appears instead.
            when (availability) {
                // Three cases: voice data missing, which shows a warning plus a button to the
                // system TTS screen; no engine at all, which shows a warning only; anything else,
                // which offers a test announcement.
                VoiceAnnouncer.Availability.NO_VOICE -> {
                    Hint(stringResource(R.string.settings_voice_missing), warning = true)
                    TextButton(onClick = {
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity run even when the context
                            // is not an Activity.
                            context.startActivity(
                                Intent(TTS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            )
                        } catch (_: ActivityNotFoundException) {
                            // No system screen for speech output is known – the warning
                            // above then explains the situation.
                        }
                    }) {
                        settingsVoiceButtonLabel()
                    }
                }
                VoiceAnnouncer.Availability.NO_ENGINE ->
                    Hint(stringResource(R.string.settings_voice_no_engine), warning = true)
                else -> GhostButton(
                    text = stringResource(R.string.settings_voice_test),
                    onClick = { viewModel.testVoice() },
                    color = Design.current.accent,
                )
            }
        }

        // --- Effects: volume ---
        Section(stringResource(R.string.settings_effects_section)) {
            // The label shows the volume as a rounded percentage; for example 0.3f × 100 rounds to
            // 30.
            ShrinkText(
                stringResource(R.string.settings_effects_volume, (settings.effectsVolume * 100).roundToInt()),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The slider uses the default 0..1 range with VOLUME_STEPS = 9, which gives 11
            // positions: 0, 0.1, …, 1.0. Every drag tick calls setEffectsVolume, but
            // previewEffects runs only once, when the gesture ends.
            Slider(
                value = settings.effectsVolume,
                onValueChange = viewModel::setEffectsVolume,
                steps = VOLUME_STEPS,
                onValueChangeFinished = viewModel::previewEffects,
            )
            SwitchRow(
                stringResource(R.string.settings_vibration),
                settings.vibration,
                viewModel::setVibration,
            )
        }

        // --- Team-Voice ---
        Section(stringResource(R.string.settings_team_voice_section)) {
            SwitchRow(
                stringResource(R.string.settings_team_voice),
                settings.teamVoice,
                viewModel::setTeamVoice,
            )
            Hint(stringResource(R.string.settings_team_voice_hint))
            // The volume and headset-microphone controls appear only while team voice is on.
            // Hiding them does not change their stored values.
            if (settings.teamVoice) {
                ShrinkText(
                    stringResource(R.string.settings_voice_volume, (settings.voiceVolume * 100).roundToInt()),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Same 11-position slider as the effects volume, but it has no preview when the
                // drag ends.
                Slider(
                    value = settings.voiceVolume,
                    onValueChange = viewModel::setVoiceVolume,
                    steps = VOLUME_STEPS,
                )
                SwitchRow(
                    stringResource(R.string.settings_headset_microphone),
                    settings.headsetMicrophone,
                    viewModel::setHeadsetMicrophone,
                )
                Hint(stringResource(R.string.settings_headset_microphone_hint))
            }
        }

        // --- Design ---
        Section(stringResource(R.string.settings_design_section)) {
            // Fold-out list: the chosen design in the header, the others below it
            // when unfolded. Color AND feel (font) come along.
            var unfolded by rememberSaveable { mutableStateOf(false) }
            // The header card always shows the design stored in the settings, so it updates as
            // soon as setDesign is reflected in the flow.
            val active = Designs.byId(settings.designId)
            DesignCard(
                design = active,
                selected = true,
                unfolded = unfolded,
                onSelect = { unfolded = !unfolded },
            )
            AnimatedVisibility(visible = unfolded) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (design in Designs.all) {
                        // The active design is skipped by id, so it appears only in the header and
                        // not a second time in the list.
                        if (design.id == active.id) continue
                        // Choosing an entry stores its id and folds the list. The new design then
                        // moves into the header when the settings flow updates.
                        DesignCard(
                            design = design,
                            selected = false,
                            unfolded = null,
                            onSelect = {
                                viewModel.setDesign(design.id)
                                unfolded = false
                            },
                        )
                    }
                }
            }
            Hint(stringResource(R.string.settings_design_hint))
        }

        // --- Technical ---
        Section(stringResource(R.string.settings_tech_section)) {
            GhostButton(
                text = stringResource(R.string.debug_title),
                onClick = onOpenDebug,
            )
        }

        // The version text passes a fixed string into the settings_version resource.
        Text(
            stringResource(R.string.settings_version, "1.5.0"),
            color = Design.current.textMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Lays out a section's title above its content with 8 dp between children. The title uses the
 * current design's accent colour, and Kotlin's uppercase applies locale-independent rules.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ShrinkText(
            text = title.uppercase(),
            style = MaterialTheme.typography.labelMedium.copy(color = Design.current.accent),
        )
        content()
    }
}

/**
 * Builds a labelled row that toggles by passing the negation of checked to onChange. The Switch
 * itself has no handler, so the whole row is the single touch target with the switch role.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = TouchTarget)
            .clickable(role = Role.Switch) { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all remaining width, which keeps the switch pinned to the right edge.
        ShrinkText(label, Modifier.weight(1f), MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/**
 * Draws explanatory text under a control. Warnings use GameColors.warning, which stays the same
 * whatever design is active, while normal hints follow the design's soft text colour.
 */
@Composable
private fun Hint(text: String, warning: Boolean = false) {
    Text(
        text,
        color = if (warning) GameColors.warning else Design.current.textSoft,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Previews a design using that design's own background, shapes, colours and fonts rather than
 * Design.current, so each card looks like the design it offers. The selected card gets a 2 dp
 * border in its accent colour; the others get a 1 dp line-coloured border. Header cards act as
 * buttons that toggle the list, and list entries act as radio buttons.
 */
@Composable
private fun DesignCard(
    design: FenviZoDesign,
    selected: Boolean,
    /** Not null: the fold-out list's header, with an arrow for its state; null: an entry of the list. */
    unfolded: Boolean?,
    onSelect: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(design.background, design.tileShape)
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) design.accent else design.line,
                design.tileShape,
            )
            .clickable(
                role = if (unfolded == null) Role.RadioButton else Role.Button,
                onClick = onSelect,
            )
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = stringResource(design.nameRes).uppercase(),
                color = design.text,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = design.displayFont,
                letterSpacing = 2.sp,
            )
            Text(
                stringResource(design.descriptionRes),
                color = design.textSoft,
                fontSize = 14.sp,
                fontFamily = design.bodyFont,
            )
            // The "active" tag appears only on the selected card, which is the header.
            if (selected) {
                Text(
                    text = stringResource(R.string.settings_design_active).uppercase(),
                    color = design.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = design.displayFont,
                    letterSpacing = 3.sp,
                )
            }
        }
        // a small button with a number: how the design feels under the finger
        Box(
            modifier = Modifier
                .size(64.dp, 44.dp)
                .background(design.accent, design.buttonShape),
            contentAlignment = Alignment.Center,
        ) {
            // The sample button renders SAMPLE_NUMBER in the design's button shape and accent
            // colours.
            Text(
                SAMPLE_NUMBER,
                color = design.onAccent,
                fontWeight = FontWeight.Bold,
                fontFamily = design.displayFont,
            )
        }
        // Only the header card shows an arrow: ▲ when the list is unfolded, ▼ when it is folded.
        if (unfolded != null) {
            Text(if (unfolded) "▲" else "▼", color = design.accent, fontSize = 16.sp)
        }
    }
}

/**
 * This fixed label is shown on every design card's sample button, so the designs can be compared
 * on the same text.
 */
private const val SAMPLE_NUMBER = "100"

/**
 * This is the number of intermediate slider positions between the two ends, giving steps of 0.1
 * across 0..1.
 */
private const val VOLUME_STEPS = 9

/** The label of the button that opens the system's text-to-speech settings. */
@Composable
private fun settingsVoiceButtonLabel() {
    // This label is emitted inside the TextButton that opens the TTS_SETTINGS screen.
    Text(stringResource(R.string.settings_voice_open_tts))
}
