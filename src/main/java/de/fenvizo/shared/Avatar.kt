package de.fenvizo.shared

/** How many bundled avatar icons exist — also the picture ids, `1..AVATAR_COUNT`. */
const val AVATAR_COUNT = 60

/** Whether [avatar] names one of the bundled icons. */
fun isAvatar(avatar: Int): Boolean = avatar in 1..AVATAR_COUNT

/**
 * Your default avatar — deterministic, so it never changes between sessions or reinstalls.
 *
 * Derived from the profile id only, so it does not move when somebody renames themselves.
 * Collisions between players are possible.
 */
fun defaultAvatar(profileId: String): Int {
  // Folds the id as hash = hash * 31 + char code, wrapping on Int overflow, so the result depends
  // on the id alone.
  val h = profileId.fold(0) { acc, c -> acc * 31 + c.code }
  // Clearing the sign bit keeps the remainder non-negative, so the result lies in 1..60; e.g. a
  // hash of 125 gives 125 % 60 + 1 = 6.
  return (h and Int.MAX_VALUE) % AVATAR_COUNT + 1
}
