package de.fenvizo.gun

import de.fenvizo.protocol.BatteryGauge
import de.fenvizo.protocol.GunIdentity
import de.fenvizo.protocol.Telemetry
import de.fenvizo.protocol.session.ConfigWriteResult

/** Where the link to the blaster stands. */
enum class GunStatus { IDLE, CONNECTING, INITIALIZING, READY, NOT_CONFIRMED, RECONNECTING, FAILED }

/** The blaster as the app sees it. */
data class GunState(
    val link: LinkType = LinkType.NONE,
    val status: GunStatus = GunStatus.IDLE,
    /** The advertised name of the blaster. */
    val gunName: String? = null,
    /** The BLE address, or the simulated blaster's hardware id. */
    val address: String? = null,
    val identity: GunIdentity? = null,
    val telemetry: Telemetry? = null,
    val battery: BatteryGauge.Reading? = null,
    val error: String? = null,
    val blocked: Boolean = false,
    /** The player id (Gun ID) the blaster shoots with. */
    val playerId: Int = 1,
    /** The weapon preset selected on the blaster. */
    val weaponType: Int = 0,
    /** Hits taken, newest first. */
    val hits: List<HitRecord> = emptyList(),
    val configWrite: ConfigWriteResult? = null,
    val writingConfig: Boolean = false,
) {
    /** The blaster answers: its player is assigned, confirmed or not. */
    val connected: Boolean get() = status == GunStatus.READY || status == GunStatus.NOT_CONFIRMED

    /** The address of the blaster while it is connected. */
    val connectedAddress: String? get() = address.takeIf { connected }
}
