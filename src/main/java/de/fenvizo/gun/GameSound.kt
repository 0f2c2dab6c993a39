package de.fenvizo.gun

/** The sound effects [SoundSynth] renders. */
enum class GameSound { Gunshot, CardScan, Empty, Laser, Reload, Damage, Heal, CardGranted, Victory, LowAmmo, Defeat }
