package de.fenvizo.gun

import de.fenvizo.protocol.GunModel
import de.fenvizo.shared.BlasterKind

/** The blaster kind of a model; null for a model this app does not know. */
fun GunModel.kind(): BlasterKind? = when (this) {
    // Only these two models have a kind; callers treat null as no known kind.
    GunModel.Rifle -> BlasterKind.RIFLE
    GunModel.Pistol -> BlasterKind.PISTOL
    is GunModel.Unknown -> null
}
