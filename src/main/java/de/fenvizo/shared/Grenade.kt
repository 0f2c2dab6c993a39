package de.fenvizo.shared

/** Gun ID that marks a grenade. */
public const val GRENADE_WEAPON_ID: Int = 12
/** Grenade number used for instant grenades. */
public const val GRENADE_INSTANT_NUMBER: Int = 0
/** Highest grenade number. */
public const val MAX_GRENADE_NUMBER: Int = 15
/** Default grenade damage, in percent. */
public const val DEFAULT_GRENADE_DAMAGE_PERCENT: Int = 50
/** Interval between grenade assignments, in milliseconds. */
public const val GRENADE_ASSIGNMENT_MILLIS: Long = 600_000
/** Default lock duration of a grenade number, in milliseconds. */
public const val GRENADE_LOCK_MILLIS: Long = 30_000
/** Hold duration used to extend an existing grenade lock, in milliseconds. */
public const val GRENADE_STREAM_HOLD_MILLIS: Long = 5_000
