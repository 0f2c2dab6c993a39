/*
 * Decodes a list from JSON one element at a time, keeping only elements that decode and returning
 * an empty list for any non-array value; encoding and non-JSON decoding use the plain list
 * serializer.
 */
package de.fenvizo.shared

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder

open class LenientList<T>(private val element: KSerializer<T>) : KSerializer<List<T>> {
    private val list = ListSerializer(element)
    override val descriptor: SerialDescriptor = list.descriptor

    override fun serialize(encoder: Encoder, value: List<T>) = list.serialize(encoder, value)

    override fun deserialize(decoder: Decoder): List<T> {
        val json = decoder as? JsonDecoder ?: return list.deserialize(decoder)
        val array = json.decodeJsonElement() as? JsonArray ?: return emptyList()
        val codec = json.json
        // Uses the decoder's own Json settings; for the loot enum, ["HEALTH", "X", "AMMO"] yields
        // [HEALTH, AMMO].
        return array.mapNotNull { runCatching { codec.decodeFromJsonElement(element, it) }.getOrNull() }
    }
}
