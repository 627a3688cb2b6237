package com.velnerio.feature.lesson

/**
 * Booking lifecycle states as the backend reports them (snake_case on the wire).
 */
object BookingStatus {
    /**
     * These values must match the backend's wire strings exactly; isLive compares raw strings, so
     * any other casing counts as not live.
     */
    const val REQUESTED = "requested"
    const val CONFIRMED = "confirmed"
    const val DECLINED = "declined"
    const val CANCELLED = "cancelled"
    const val EXPIRED = "expired"
    const val DONE = "done"
    const val NO_SHOW = "no_show"

    /** True while a booking is still requested or confirmed. */
    fun isLive(status: String): Boolean = status == REQUESTED || status == CONFIRMED
}
