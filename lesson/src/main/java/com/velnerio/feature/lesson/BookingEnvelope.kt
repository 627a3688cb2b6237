package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/** Wrapper around a single booking (`{"booking": {...}}`). */
@Serializable
internal data class BookingEnvelope(
    val booking: Booking,
)
