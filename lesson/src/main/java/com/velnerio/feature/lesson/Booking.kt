package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * One lesson booking. [cancelDeadlineAt] null means no deadline; [cancelledBy] is `member`,
 * `pro` or `admin`. Every field except id has a default.
 */
@Serializable
@Immutable
data class Booking(
    val id: String,
    val status: String = BookingStatus.REQUESTED,
    val startAt: Long = 0L,
    val endAt: Long = 0L,
    val version: Long = 0L,
    val canCancel: Boolean = false,
    val cancelDeadlineAt: Long? = null,
    val cancelledBy: String? = null,
    val cancelReason: String? = null,
    val declineReason: String? = null,
)

/** `{"items":[booking…]}`; a missing items key decodes as an empty list. */
@Serializable
data class BookingsEnvelope(val items: List<Booking> = emptyList())

/** Completion body: the booking's version and the result, `done` or `no_show`. */
@Serializable
data class CompleteBody(val version: Long, val result: String)
