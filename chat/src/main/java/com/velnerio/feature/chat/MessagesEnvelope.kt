/*
 * Serializable payload of messages, deleted strings and an optional room; missing fields decode as
 * empty lists or null.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

@Serializable
data class MessagesEnvelope(
    val items: List<Message> = emptyList(),
    val deleted: List<String> = emptyList(),
    val room: Room? = null,
)
