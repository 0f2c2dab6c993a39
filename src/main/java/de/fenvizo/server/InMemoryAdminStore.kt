/*
 * Keeps the admin roster in memory only; access is synchronized per instance.
 */
package de.fenvizo.server

import de.fenvizo.shared.Admins

class InMemoryAdminStore(private var admins: Admins = Admins()) : AdminStore {
    @Synchronized
    override fun load(): Admins = admins

    @Synchronized
    override fun save(admins: Admins) {
        this.admins = admins
    }
}
