package de.fenvizo.shared

/** Loot entries that fail to decode are dropped rather than failing the whole payload. */
object LenientLoot : LenientList<Loot>(Loot.serializer())
