package de.fenvizo.shared

/** Lenient `GameEvent` list serializer (see [LenientList]). */
object LenientGameEvents : LenientList<GameEvent>(GameEvent.serializer())
