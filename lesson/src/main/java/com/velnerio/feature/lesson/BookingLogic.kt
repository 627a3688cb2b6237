package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.ui.time.SeoulTime
import kotlinx.datetime.LocalDate

/**
 * Pure booking rules.
 */
object BookingLogic {

    /** Whether a booking can still be cancelled. */
    enum class CancelState {
        /** A requested booking, or a confirmed one inside its cancellation window. */
        Available,

        /** Still open, but a confirmed booking is past its window. */
        TooLate,

        /** Not an open booking anymore — nothing to cancel. */
        None,
    }

    // ── bookings ──

    fun statusLabel(booking: Booking): String = when (booking.status) {
        BookingStatus.REQUESTED -> "신청함"
        BookingStatus.CONFIRMED -> "확정"
        BookingStatus.DONE -> "완료"
        BookingStatus.CANCELLED -> "취소됨"
        BookingStatus.DECLINED -> "거절됨"
        BookingStatus.NO_SHOW -> "안 옴"
        BookingStatus.EXPIRED -> "기간 지남"
        else -> booking.status
    }

    /**
     * Short reason shown on a booking row.
     */
    fun memberHint(booking: Booking): String? = when (booking.status) {
        BookingStatus.REQUESTED -> "프로님이 수락하면 확정돼요."
        BookingStatus.CONFIRMED -> "예약이 확정됐어요."
        BookingStatus.CANCELLED -> booking.cancelReason?.takeIf { it.isNotBlank() }?.let { "사유: $it" }
        BookingStatus.DECLINED -> booking.declineReason?.takeIf { it.isNotBlank() }?.let { "사유: $it" }
            ?: "프로님이 이번 신청은 받을 수 없대요."
        BookingStatus.NO_SHOW -> "레슨에 오지 않은 것으로 표시됐어요."
        BookingStatus.EXPIRED -> "프로님이 답하기 전에 시간이 지났어요."
        BookingStatus.DONE -> "레슨을 마쳤어요."
        else -> null
    }

    /** Who cancelled, phrased from the viewer's side. */
    fun cancelledByText(booking: Booking, viewerIsMember: Boolean): String? = when (booking.cancelledBy) {
        "member" -> if (viewerIsMember) "내가 취소했어요" else "회원이 취소했어요"
        "pro" -> if (viewerIsMember) "프로님이 취소했어요" else "내가 취소했어요"
        "admin" -> "관리자가 취소했어요"
        else -> null
    }

    /**
     * Availability of cancelling a booking, judged against its status.
     *
     * `requested` has no window; `confirmed` must be cancellable and not past its
     * deadline. Any other status leaves nothing to cancel.
     */
    fun cancelState(booking: Booking, now: Long): CancelState {
        return when (booking.status) {
            BookingStatus.REQUESTED -> CancelState.Available

            BookingStatus.CONFIRMED -> {
                val deadline = booking.cancelDeadlineAt
                // A null deadline means no time limit; reaching the deadline exactly already
                // counts as too late.
                val pastDeadline = deadline != null && now >= deadline
                // A confirmed booking the server marks as not cancellable reads TooLate even when
                // the deadline is still ahead.
                if (booking.canCancel && !pastDeadline) CancelState.Available else CancelState.TooLate
            }

            else -> CancelState.None
        }
    }

    /** Upcoming = still open AND not already over. */
    fun isUpcoming(booking: Booking, now: Long): Boolean =
        BookingStatus.isLive(booking.status) && booking.endAt > now

    /**
     * Soonest first; upcoming and history together cover every booking exactly once.
     */
    fun upcoming(bookings: List<Booking>, now: Long): List<Booking> =
        bookings.filter { isUpcoming(it, now) }.sortedBy { it.startAt }

    /**
     * Everything not upcoming, newest first, including live bookings whose end has passed.
     */
    fun history(bookings: List<Booking>, now: Long): List<Booking> =
        bookings.filterNot { isUpcoming(it, now) }.sortedByDescending { it.startAt }

    /** A confirmed lesson whose end boundary has passed still needs marking by the pro. */
    fun needsMark(booking: Booking, now: Long): Boolean =
        booking.status == BookingStatus.CONFIRMED && booking.endAt <= now

    // ── booking flow ──

    /** The next `count` calendar days, starting today (KST). */
    fun dateStrip(today: LocalDate, count: Int): List<LocalDate> = SeoulTime.days(today, count)

    /** Slots a pro has left open on `date`, earliest first. */
    fun slotsOn(date: LocalDate, slots: Slots?): List<Slot> {
        // Days are matched by the ISO text of the date, e.g. 2024-05-30; a missing day or null
        // slots gives an empty list.
        val day = slots?.days?.firstOrNull { it.date == date.toString() }
        return day?.slots.orEmpty().sortedBy { it.startAt }
    }

    /** `5월 30일 (화) 11:10 · 50분 · {이름} 프로` — shown before confirming. */
    fun slotSummary(slot: Slot, minutes: Int, proName: String): String =
        "${SeoulTime.dayAndTime(slot.startAt)} · ${minutes}분" +
            if (proName.isNotBlank()) " · $proName 프로" else ""

    /**
     * A readable failure for a booking request, keyed by the server's reason.
     */
    fun bookFailure(error: ServerError): BookFailure {
        // Parsed before the reason is known; only the slot failures carry it.
        val nearest = nearestOf(error.details)
        return when (error.reason) {
            "slot_closed" -> BookFailure.SlotClosed(nearest, error.message)
            "slot_taken" -> BookFailure.SlotTaken(nearest)
            "booking_limit" -> BookFailure.Limit(error.message)
            "no_member_profile", "no_main_pro" -> BookFailure.NoProfile(
                // Prefer the server's own wording; it is the user-facing copy.
                error.message.ifBlank {
                    // Used only when the server message is blank; the reason picks which fallback
                    // applies.
                    if (error.reason == "no_main_pro") NO_PRO_MESSAGE else NO_PROFILE_MESSAGE
                },
            )
            else -> BookFailure.Other(error.message, offline = error.code == ServerErrorCode.NETWORK)
        }
    }

    /** Sentence fragment naming the nearest slots, or null when there are none. */
    fun nearestText(nearest: List<Long>): String? =
        nearest.takeIf { it.isNotEmpty() }?.joinToString(", ") { SeoulTime.dayAndTime(it) }
            ?.let { "가까운 시간: $it" }

    // ── settings ──

    /** The first problem with the given hours, else null. */
    fun validateHours(hours: List<LessonHour>): String? {
        hours.forEach { hour ->
            if (hour.weekday !in 1..7) return "요일을 다시 확인해 주세요."
            // Minutes of the day: a start may be 0 to 23:59 and an end 00:01 to 24:00 (1440), so a
            // window never crosses midnight.
            if (hour.startMin !in 0..1439 || hour.endMin !in 1..1440) return "시간을 다시 확인해 주세요."
            // An end equal to the start is rejected too, so every window lasts at least one
            // minute.
            if (hour.endMin <= hour.startMin) {
                return "${SeoulTime.weekdayName(hour.weekday)}요일의 끝나는 시간이 시작보다 빨라요."
            }
        }
        // Two windows on one day must not overlap (touching is fine).
        hours.groupBy { it.weekday }.forEach { (day, windows) ->
            val ordered = windows.sortedBy { it.startMin }
            // Starts at 1 so each window is checked against the one before it; a single window has
            // nothing to compare.
            for (i in 1 until ordered.size) {
                // With windows ordered by start, comparing only neighbours finds any overlap; a
                // start equal to the previous end is allowed.
                if (ordered[i].startMin < ordered[i - 1].endMin) {
                    return "${SeoulTime.weekdayName(day)}요일에 시간이 겹쳐요."
                }
            }
        }
        // Null only when every window is in range and no two on a day overlap; an empty list
        // passes.
        return null
    }

    /** Human summary of one weekday's working hours, e.g. `10:00 ~ 12:00, 14:00 ~ 18:00`. */
    fun hoursSummary(hours: List<LessonHour>, weekday: Int): String {
        // Empty when the weekday has no windows, which shows as a day off.
        val windows = hours.filter { it.weekday == weekday }.sortedBy { it.startMin }
        return if (windows.isEmpty()) "쉬는 날" else windows.joinToString(", ") { window ->
            val start = SeoulTime.minutesLabel(window.startMin)
            val end = SeoulTime.minutesLabel(window.endMin)
            // Drop the repeated am/pm when both ends share a period.
            val sameHalf = (window.startMin < 720) == (window.endMin % 1440 < 720)
            // Relies on the minutes label holding the period, a space, then the time, so the text
            // after the first space drops the period.
            if (sameHalf) "$start ~ ${end.substringAfter(' ')}" else "$start ~ $end"
        }
    }

    /**
     * Zero means no cutoff; other values are hours before the lesson.
     */
    fun cutoffLabel(hours: Int): String =
        if (hours == 0) "언제든 취소할 수 있어요" else "${hours}시간 전까지"

    fun leadLabel(minutes: Int): String = when {
        minutes == 0 -> "바로 신청할 수 있어요"
        // Under an hour, so it stays in minutes even though the branch below would give the same
        // text.
        minutes < 60 -> "${minutes}분 전까지"
        // Whole hours read as hours, e.g. 120 gives 2시간; 90 falls through to minutes.
        minutes % 60 == 0 -> "${minutes / 60}시간 전까지"
        else -> "${minutes}분 전까지"
    }

    /**
     * 20 to 120 in steps of 10, eleven choices.
     */
    val lessonMinuteChoices: List<Int> = (20..120 step 10).toList()

    /** `0` = cancel anytime. */
    val cancelCutoffChoices: List<Int> = listOf(0, 1, 2, 3, 6, 12, 24, 36, 48, 72)

    /** `0` = no minimum lead time. */
    val minLeadChoices: List<Int> = listOf(0, 30, 60, 120, 180, 360, 720, 1440)

    val windowDayChoices: List<Int> = listOf(7, 14, 21, 28, 42, 60)

    // User-facing copy the sheet needs when the data itself is the problem.
    const val LATE_CANCEL_MESSAGE = "취소할 수 있는 시간이 지났어요. 프로님께 메시지로 말씀해 주세요."
    const val NOT_ACCEPTING_MESSAGE = "지금은 예약을 받지 않아요."
    const val NO_SLOTS_MESSAGE = "이날은 빈 시간이 없어요."
    const val NO_PRO_MESSAGE = "담당 프로님이 정해지면 예약하고 대화할 수 있어요."
    const val NO_PROFILE_MESSAGE = "아직 회원 기록이 연결되지 않았어요. 가게에 말해 주세요."

    /** Member-facing free-slot wording. */
    const val FREE_SLOT_MEMBER = "신청할 수 있어요"

    /** Pro-facing free-slot wording. */
    const val FREE_SLOT_PRO = "예약할 수 있어요"

}
