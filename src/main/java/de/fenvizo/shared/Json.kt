package de.fenvizo.shared

import kotlinx.serialization.json.Json

/** The one JSON setup for the wire and the stored files; unknown keys and values are skipped for newer peers. */
val fenviZoJson: Json = Json {
    ignoreUnknownKeys = true
    // A null or unknown enum value takes the property's default instead of failing.
    coerceInputValues = true
}
