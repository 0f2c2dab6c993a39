package de.fenvizo.ui

/**
 * Which menu panel is shown; only one is open at a time.
 */
private enum class Menu { PICKER, STATS, FIELDS, SETTINGS, DEBUG }
