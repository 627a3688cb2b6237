/*
 * Immutable serializable chat message record; every field except id has a default, so decoding
 * tolerates missing keys.
 */
package com.velnerio.feature.chat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class Message(
    val id: String,
    val roomId: String = "",
    val seq: Long = 0L,
    val senderId: String = "",
    val mine: Boolean = false,
    val kind: String = "text",
    val body: String = "",
    val media: MessageMedia? = null,
    val createdAt: Long = 0L,
    val deleted: Boolean = false,
)
