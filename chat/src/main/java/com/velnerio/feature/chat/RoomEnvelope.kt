/*
 * Serializable wrapper that carries a single Room under the key "room".
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
internal data class RoomEnvelope(
    val room: Room,
)
