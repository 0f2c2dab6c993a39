package de.fenvizo.shared

import kotlinx.serialization.Serializable

/** A profile's skill rating before and after a change. */
@Serializable
public data class RatingChange(
    public val profileId: ProfileId,
    public val before: SkillRating,
    public val after: SkillRating,
)
