package de.fenvizo.ui

import de.fenvizo.shared.GameProfile

/** A selectable game mode; [select] is called with [modeId]. */
private class ModeOption(
    val name: Int,
    val modeId: String,
    val selected: Boolean,
    val select: (String) -> GameProfile,
)
