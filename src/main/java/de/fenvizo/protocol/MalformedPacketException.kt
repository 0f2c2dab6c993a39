/*
 * Exception type for packets that cannot be parsed.
 */
package de.fenvizo.protocol

class MalformedPacketException(message: String) : IllegalArgumentException(message)
