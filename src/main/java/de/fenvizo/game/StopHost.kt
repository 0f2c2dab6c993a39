/*
 * Stops the repository's host, which is the counterpart of startHost.
 */
package de.fenvizo.game

suspend fun stopHost(repository: GameRepository) {
    repository.host.stop()
}
