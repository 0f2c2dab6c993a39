package de.fenvizo.gun

/** Kind of link to the gun. */
enum class LinkType { NONE, REAL, SIMULATED }
