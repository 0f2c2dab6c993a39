package de.fenvizo.shared

/**
 * Ein Spielmodus. Rein: er wertet Ereignisse aus und liefert Effekte – hier
 * wird nichts gesprochen.
 */
interface GameMode {

    /** Ein Spielender tritt dem Spiel bei. */
    fun addPlayer(gunId: GunId, team: TeamId?, nowMillis: Long): List<ModeEffect>

    /** Ein Spielender ging offline. Standard: keine Effekte. */
    fun removePlayer(gunId: GunId, nowMillis: Long): List<ModeEffect> = emptyList()

    /** [weaponId] = gewählte Blaster-Sorte des Schützen; null = Sorte unbekannt. */
    fun onHit(shooter: GunId, target: GunId, nowMillis: Long, weaponId: Int? = null): List<ModeEffect>

    /**
     * Ein Granattreffer von [owner] auf [target]. Standard: keine Effekte.
     */
    fun onGrenadeHit(owner: GunId?, target: GunId, nowMillis: Long): List<ModeEffect> = emptyList()

    /** Nachladen von [rounds] Schuss. */
    fun onReload(gunId: GunId, rounds: Int) {}

    /** Nutzung eines Items per [code]. Standard: nicht unterstützt. */
    fun useItem(gunId: GunId, code: PoiCode, nowMillis: Long): ItemUse =
        ItemUse(ItemOutcome.UNSUPPORTED)

    /** Positionsmeldung eines Spielenden. */
    fun onPosition(gunId: GunId, position: Position, nowMillis: Long) {}

    /** Aktive Zone zum Zeichnen, sonst null. */
    fun zone(): Zone? = null

    /** Fordert einen Luftangriff auf ([latitude], [longitude]) an. `false` = nicht unterstützt
     *  oder abgewiesen. */
    fun callAirstrike(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean = false

    /** Ausstehende Luftangriffe, sonst leer. */
    fun strikes(): List<Strike> = emptyList()

    /** Setzt die Waffe eines Spielenden. */
    fun setWeapon(gunId: GunId, kind: BlasterKind?, weaponId: Int) {}

    /** Setzt das Sonar ein. True = angenommen. Standard: nicht unterstützt. */
    fun useSonar(gunId: GunId, nowMillis: Long): Boolean = false

    /** Bis wann das Sonar eines Spielenden aktiv bleibt, sonst null. */
    fun sonarUntil(gunId: GunId): Long? = null

    /** Schaltet eine Granate frei. True = freigeschaltet. */
    fun useGrenade(gunId: GunId, nowMillis: Long): Boolean = false

    /** Wirft eine Granate auf ([latitude], [longitude]). True = geworfen.
     *  Standard: keine Granate aktiv. */
    fun throwGrenade(gunId: GunId, latitude: Double, longitude: Double, nowMillis: Long): Boolean = false

    /** Ob [viewer] das Ziel [target] im Wurfradius sieht. Standard: nie. */
    fun seesInThrowRadius(viewer: GunId, target: GunId, nowMillis: Long): Boolean = false

    /** Aktive Feldgefahr zum Zeichnen; null = keine. */
    fun fieldHazard(): ZoneHazard? = null

    /** Triggert den Schutzimpuls gegen ein aktives Feldereignis; true = angenommen. */
    fun useHazardShield(gunId: GunId, nowMillis: Long): Boolean = false

    /** Kontrollpunkte mit aktuellem Punktestand, sonst leer. */
    fun controlPoints(): List<ControlPoint> = emptyList()

    /** Angriffslage, sonst null. */
    fun assault(): AssaultState? = null

    /** Flaggen-Lage, sonst leer. */
    fun flags(): List<TeamFlag> = emptyList()

    /** Versorgungsabwürfe, sonst leer. */
    fun drops(): List<SupplyDrop> = emptyList()

    /** Kisten, die geplündert wurden, sonst leer. */
    fun lootTaken(): List<String> = emptyList()

    /** Aktuell angezeigte Kontakte, sonst leer. */
    fun pinged(): List<PlayerPosition> = emptyList()

    /**
     * Angefallene Log-Meldungen. Standard: nichts.
     */
    fun drainLog(): List<String> = emptyList()

    /** Mannschaftsstände, sonst leer. */
    fun teamScores(): List<TeamScore> = emptyList()

    /** Siegerteam oder null. */
    fun winnerTeam(): TeamId? = null

    /** Spieltakt (für zeitgesteuerte Effekte wie Zonenschaden). */
    fun onTick(nowMillis: Long): List<ModeEffect>

    /** Sichtbarer Zustand nach allem bisherigen. */
    fun states(): List<PlayerState>
}
