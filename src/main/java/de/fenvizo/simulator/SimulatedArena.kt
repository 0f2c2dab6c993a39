package de.fenvizo.simulator

import de.fenvizo.protocol.IrPayload
import java.util.concurrent.CopyOnWriteArrayList

/** The field simulated guns share: a shot one gun fires reaches every other registered gun. */
class SimulatedArena {
    /**
     * Copy-on-write lets fire iterate while another thread registers a gun.
     */
    private val guns = CopyOnWriteArrayList<SimulatedGun>()

    fun register(gun: SimulatedGun) {
        guns += gun
    }

    /** Hands [payload] from [shooter] to the other guns as a hit. */
    fun fire(shooter: SimulatedGun, payload: IrPayload) {
        // Identity check: the shooter never receives its own shot.
        for (gun in guns) if (gun !== shooter) gun.receive(payload)
    }
}
