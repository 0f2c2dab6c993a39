package de.fenvizo.shared

/** Attaches the field and the chosen map to a profile, storing their ids, names, boundary and markers. */
fun GameProfile.withMap(field: PlayingField?, map: FieldMap?): GameProfile {
    // A map from another field is dropped.
    val usable = map?.takeIf { field != null && it.fieldId == field.id }
    // The map boundary wins only when it is non-empty; otherwise the field boundary is used, and
    // with no field the boundary is empty.
    return copy(
        fieldId = field?.id,
        fieldName = field?.name,
        mapId = usable?.id,
        mapName = usable?.name,
        field = usable?.boundary?.takeIf { it.isNotEmpty() } ?: field?.boundary ?: emptyList(),
        pois = usable?.markers ?: emptyList(),
    ).withMapControlPoints()
}

/**
 * Applies the library: refreshes the cached field and map data and drops the map when it belongs to
 * another field or does not fit the mode.
 */
fun MapLibrary.update(profile: GameProfile): GameProfile {
    // A field id that no longer resolves clears both field and map; a profile with no field id is
    // returned as is.
    val field = field(profile.fieldId)
        // Nothing assigned stays untouched; an unknown field clears field and map together.
        ?: return if (profile.fieldId == null) profile else profile.withMap(null, null)
    // A map that belongs to another field or does not fit the profile's mode is dropped, keeping
    // only the field.
    val map = map(profile.mapId)?.takeIf { it.fieldId == field.id && it.fits(profile.modeId) }
    return profile.withMap(field, map)
}
