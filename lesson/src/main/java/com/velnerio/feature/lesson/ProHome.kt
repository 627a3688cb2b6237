package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** Pro home: aggregated today + pending + chat
 * unread + members. */
@Serializable
@Immutable
data class ProHome(
    val today: List<Booking> = emptyList(),
    val pendingRequests: List<Booking> = emptyList(),
    val chatUnread: Int = 0,
    val memberCount: Int = 0,
    val date: String = "",
)
