package de.fenvizo.shared

/** The two blaster chassis. */
enum class BlasterKind {
  /**
   * Entries keep their declared order, so ordinal and the enum's natural ordering follow it.
   */
  RIFLE,
  PISTOL,
}
