package de.fenvizo.protocol.session

/**
 * Supplies a () -> Long clock that reads System.currentTimeMillis() on every call.
 */
private object CurrentTimeMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
