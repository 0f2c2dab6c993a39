/*
 * Builds the BLE service and characteristic UUIDs from one base by inserting a short id.
 */
package de.fenvizo.protocol

import java.util.UUID

object RecoilGatt {
    const val ADVERTISED_SERVICE_ID = 0x9D10

    val SERVICE: UUID = recoilUuid(ADVERTISED_SERVICE_ID)
    val CHARACTERISTIC_ID: UUID = recoilUuid(0x9D11)
    val CHARACTERISTIC_TELEMETRY: UUID = recoilUuid(0x9D12)
    val CHARACTERISTIC_CONTROL: UUID = recoilUuid(0x9D13)
    val CHARACTERISTIC_CONFIG: UUID = recoilUuid(0x9D14)

    /**
     * Example: 0x9D11 becomes E6F59D11-8230-4A5C-B22F-C062B1D329E3.
     */
    private fun recoilUuid(shortId: Int): UUID =
        UUID.fromString("E6F5%04X-8230-4A5C-B22F-C062B1D329E3".format(shortId))
}
