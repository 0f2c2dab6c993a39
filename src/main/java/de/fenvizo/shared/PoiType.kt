package de.fenvizo.shared

/** The fixed catalogue of POI types, each with its code and accepted aliases. */
public enum class PoiType(public val code: String, vararg aliases: String) {
    RESPAWN("RESPAWN"),
    LOOT_BOX("LOOTBOX", "LOOT"),
    WEAPON("WEAPON"),
    AMMO("AMMO"),
    /**
     * The printed code is "ARMOR"; "SHIELD" is accepted only as an alias.
     */
    SHIELD("ARMOR", "SHIELD"),
    HEALING("HEAL"),
    CONTROL_POINT("CP"),
    FLAG("FLAG"),
    BASE("BASE"),
    ;

    /**
     * Parsing accepts these in addition to code, e.g. "LOOT" reads as LOOT_BOX.
     */
    public val aliases: Array<out String> = aliases
}
