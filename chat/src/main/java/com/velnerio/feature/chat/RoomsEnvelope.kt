/*
 * Serializable wrapper for a Room list; a missing "items" key decodes as empty.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class RoomsEnvelope(
    val items: List<Room> = emptyList(),
)
