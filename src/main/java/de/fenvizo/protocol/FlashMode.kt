/*
 * Lists the flash patterns, each paired with a fixed integer code.
 */
package de.fenvizo.protocol

enum class FlashMode(val code: Int) { NONE(0), SQUARE_WAVE(1), GLOW(2), SOLID_ON(3); }
