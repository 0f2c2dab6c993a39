/*
 * Holds an address and a name as an immutable value compared by content.
 */
package de.fenvizo.gun

data class SavedGun(val address: String, val name: String)
