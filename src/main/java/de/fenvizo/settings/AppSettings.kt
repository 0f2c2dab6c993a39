package de.fenvizo.settings

import kotlinx.serialization.Serializable

/** The user's app settings, as SettingsStore keeps them. */
@Serializable
data class AppSettings(
    /** Spoken game announcements (VoiceAnnouncer). */
    val voice: Boolean = true,
    /** Sound effects volume, 0..1. */
    val effectsVolume: Float = 0.8f,
    val vibration: Boolean = true,
    /** Id of the chosen design; Designs.byId falls back for an unknown one. */
    val designId: String = "ember_dark",
    /** Team radio between the players' phones. */
    val teamVoice: Boolean = true,
    /** Record team voice through a connected headset's microphone. */
    val headsetMicrophone: Boolean = false,
    /** Team voice playback volume, 0..1. */
    val voiceVolume: Float = 1f,
)
