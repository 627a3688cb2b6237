package com.velnerio.feature.lesson

/**
 * Why a booking attempt didn't land, so the copy shown can be specific instead of one generic message.
 */
sealed interface BookFailure {
    /**
     * Every failure carries user-facing copy, so the UI can show it without branching on the
     * subtype.
     */
    val message: String

    /** Slot is already booked. Show [nearest] starts. */
    data class SlotTaken(
        val nearest: List<Long>,
        override val message: String = SLOT_TAKEN_MESSAGE,
    ) : BookFailure

    /** Slot no longer offered — [nearest] starts to pick instead. */
    data class SlotClosed(
        val nearest: List<Long>,
        override val message: String,
    ) : BookFailure

    /** Booking limit reached. */
    data class Limit(
        override val message: String,
    ) : BookFailure

    /** Student profile is missing, so the booking can't be attributed. */
    data class NoProfile(
        override val message: String,
    ) : BookFailure

    /** Anything else / no network. */
    data class Other(
        override val message: String,
        val offline: Boolean = false,
    ) : BookFailure

    /**
     * Only SlotTaken defaults its message to this constant; every other failure must be given its
     * copy by the caller.
     */
    companion object {
        const val SLOT_TAKEN_MESSAGE = "방금 다른 예약이 들어왔어요."
    }
}
