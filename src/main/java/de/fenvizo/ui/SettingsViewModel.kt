/*
 * Connects the settings screen to the settings store, the voice announcer and the game feedback.
 * Each setter passes store.update a lambda that copies the settings with one field changed, and
 * settings and voiceAvailability expose the store's and the announcer's flows directly.
 */
package de.fenvizo.ui

import androidx.lifecycle.ViewModel
import de.fenvizo.gun.GameFeedback
import de.fenvizo.settings.AppSettings
import de.fenvizo.settings.SettingsStore
import de.fenvizo.settings.VoiceAnnouncer
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow

class SettingsViewModel
@Inject
constructor(
    private val store: SettingsStore,
    private val voice: VoiceAnnouncer,
    private val feedback: GameFeedback,
) : ViewModel() {

  val settings: StateFlow<AppSettings> = store.settings

  val voiceAvailability: StateFlow<VoiceAnnouncer.Availability> = voice.availability

  // Runs once per view model instance, before any setter or test call can reach it.
  init {
    // Prepare the announcement engine — the screen shows its availability
    voice.prepare()
  }

  fun setVoice(on: Boolean) { store.update { it.copy(voice = on) } }

  fun setEffectsVolume(volume: Float) { store.update {
    // Out-of-range values are clamped, so 1.4f is stored as 1f and -0.2f as 0f.
    it.copy(effectsVolume = volume.coerceIn(0f, 1f))
  } }

  fun setVibration(on: Boolean) { store.update { it.copy(vibration = on) } }

  fun setDesign(id: String) { store.update { it.copy(designId = id) } }

  fun setTeamVoice(on: Boolean) { store.update { it.copy(teamVoice = on) } }

  fun setHeadsetMicrophone(on: Boolean) { store.update { it.copy(headsetMicrophone = on) } }

  /** Volume of the voice announcements, limited to 0..1. */
  fun setVoiceVolume(volume: Float) { store.update {
    it.copy(voiceVolume = volume.coerceIn(0f, 1f))
  } }

  /** Plays a test announcement. */
  fun testVoice() { voice.test() }

  /** Sample of the effects: plays the shot feedback. */
  fun previewEffects() { feedback.shot() }
}
