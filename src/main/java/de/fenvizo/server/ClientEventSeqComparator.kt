/*
 * Orders client events by ascending clientSeq; equal sequences compare equal.
 */
package de.fenvizo.server

import de.fenvizo.shared.ClientEvent

class ClientEventSeqComparator : Comparator<ClientEvent> { override fun compare(a: ClientEvent, b: ClientEvent) = compareValues(a.clientSeq, b.clientSeq) }
