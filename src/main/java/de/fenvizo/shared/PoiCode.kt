package de.fenvizo.shared

/** Type of a POI plus an optional ID, convertible to and from its printed text. */
public data class PoiCode(val type: PoiType, val id: String? = null) {

    init {
        require(id == null || ID.matches(id)) { "Invalid ID: $id" }
        if (type == PoiType.CONTROL_POINT) {
            require(id in CONTROL_POINTS) { "Control points are ALPHA to ECHO: $id" }
        }
        if (type == PoiType.BASE) {
            require(id in BASES) { "Bases are 1 to ${BASES.size}: $id" }
        }
    }

    /** TeamId or null; the ID is one-based, so "BASE:1" belongs to team 0. */
    public val baseTeam: TeamId? get() =
        if (type == PoiType.BASE) id?.toIntOrNull()?.let { TeamId(it - 1) } else null

    /**
     * Only IDs that are valid base numbers map to a team; "FLAG:X" or "FLAG:0" gives null.
     */
    public val flagTeam: TeamId? get() =
        if (type == PoiType.FLAG) id?.toIntOrNull()?.takeIf { it.toString() in BASES }
            ?.let { TeamId(it - 1) }
        else null

    /** The text form, e.g. "FENVIZO:BASE:1", ready for print or QR. */
    public val text: String get() = listOfNotNull(PREFIX, type.code, id).joinToString(":")

    public companion object {
        public const val PREFIX: String = "FENVIZO"

        public val CONTROL_POINTS: List<String> =
            listOf("ALPHA", "BRAVO", "CHARLIE", "DELTA", "ECHO")

        /** One base per team, numbered from 1. Same numbering for flags. */
        public val BASES: List<String> = TeamId.RANGE.map { (it + 1).toString() }

        // Parsing uppercases input first, so lowercase text still passes this pattern.
        private val ID = Regex("[A-Z0-9-]{1,16}")

        // Team values are zero-based; team 0 prints as "BASE:1".
        public fun base(team: TeamId): PoiCode = PoiCode(PoiType.BASE, (team.value + 1).toString())
        public fun flag(team: TeamId): PoiCode = PoiCode(PoiType.FLAG, (team.value + 1).toString())

        /**
         * Reads "FENVIZO:BASE:1" or "FENVIZO:CP:CHARLIE"; ignores surrounding
         * whitespace and case. A numeric control point ID is mapped to its letter
         * name. Returns null for anything that is not a valid code.
         */
        public fun parse(text: String): PoiCode? {
            val parts = text.trim().uppercase().split(":")
            // Two parts allow types without an ID, e.g. "FENVIZO:RESPAWN"; more than three colons
            // means an invalid code.
            if (parts.size !in 2..3 || parts[0] != PREFIX) return null
            val type = PoiType.entries.firstOrNull { parts[1] == it.code || parts[1] in it.aliases }
                ?: return null
            var id = parts.getOrNull(2)
            if (type == PoiType.CONTROL_POINT) {
                // A numeric ID such as "3" becomes "CHARLIE"; an out-of-range number such as "9"
                // stays as is and fails validation below.
                id = id?.toIntOrNull()?.let { CONTROL_POINTS.getOrNull(it - 1) } ?: id
            }
            // The init checks throw on invalid IDs; catching here turns that into null, so parse
            // never throws.
            return runCatching { PoiCode(type, id) }.getOrNull()
        }
    }
}
