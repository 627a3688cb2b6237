package com.velnerio.feature.chat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * A chat room between a pro and a member. [readSeq] is the caller's read marker. Every field
 * except id has a default.
 */
@Serializable
@Immutable
data class Room(
    val id: String,
    val status: String = RoomStatus.ACTIVE,
    val pro: Person = Person(),
    val member: Person = Person(),
    val readSeq: Long = 0L,
)
