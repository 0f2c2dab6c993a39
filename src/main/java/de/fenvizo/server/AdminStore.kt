package de.fenvizo.server

import de.fenvizo.shared.Admins

/** Where the admin roster lives, kept across restarts. */
interface AdminStore {
    /** The stored roster, or a fresh roster if none exists yet. */
    fun load(): Admins

    /**
     * Replaces the whole stored roster with the given one.
     */
    fun save(admins: Admins)
}
