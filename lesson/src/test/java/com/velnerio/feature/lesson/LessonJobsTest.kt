/*
 * Drives LessonApi over HTTP against a seeded StubBackend, using one pro token and several member
 * tokens. Tests cover settings, blocked times, booking and its failures, the pro's actions on a
 * booking, lists, and the BookingLogic rules that screens use. JUnit creates a fresh instance for
 * each test, so each test gets its own started stub, and @AfterEach stops it. Times come from the
 * real clock in Asia/Seoul, so free starts are looked up instead of written into the tests.
 */
package com.velnerio.feature.lesson

import com.velnerio.core.server.ServerClient
import com.velnerio.core.server.ServerError
import com.velnerio.core.server.ServerErrorCode
import com.velnerio.core.server.ServerResult
import com.velnerio.feature.lesson.BookingLogic.CancelState
import com.velnerio.stubs.StubBackend
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LessonJobsTest {
    private val stub = StubBackend.seeded().start()
    private fun api(token: String) = LessonApi(ServerClient("http://127.0.0.1:${stub.port}", token))
    private val pro = api("pro1-token")
    private val member = api("m1-token")
    private val today = java.time.LocalDate.now(ZoneId.of("Asia/Seoul"))
    /**
     * The window runs from now to eight days ahead in epoch millis, which covers the four days
     * freeStarts reads.
     */
    private val week = Instant.now().toEpochMilli().let { it to it + 8 * 86_400_000L }

    @AfterEach
    fun stop() = stub.stop()

    /**
     * These cast a result to its success or failure side, so an unexpected side fails the test
     * with a ClassCastException.
     */
    private fun <T> ServerResult<T>.ok(): T = (this as ServerResult.Success).value
    private fun ServerResult<*>.error(): ServerError = (this as ServerResult.Failure).error
    /**
     * Free start millis for today through today plus three, flattened day by day.
     */
    private suspend fun freeStarts(who: LessonApi = member) =
        who.slots("$today", "${today.plusDays(3)}").ok().days.flatMap { day -> day.slots.map { it.startAt } }

    @Test
    fun `L1 read and save settings under their version`() = runBlocking {
        val settings = pro.settings().ok()
        assertEquals(Triple("pro1", 60, 1L), Triple(settings.proId, settings.lessonMinutes, settings.version))
        assertEquals(settings, member.settings().ok())
        // Saving moves the version from 1 to 2. Saving the stale version-1 copy gives
        // version_conflict, and a member's save is forbidden.
        val saved = pro.saveSettings(settings.copy(lessonMinutes = 50, hours = listOf(LessonHour(1, 600, 720)))).ok()
        assertEquals(Triple(50, listOf(LessonHour(1, 600, 720)), 2L), Triple(saved.lessonMinutes, saved.hours, saved.version))
        assertEquals("version_conflict", pro.saveSettings(settings).error().reason)
        assertEquals(ServerErrorCode.FORBIDDEN, member.saveSettings(saved).error().code)
    }

    @Test
    fun `L2 blocked times - list, create, delete`() = runBlocking {
        val start = freeStarts().first()
        // A blank reason comes back as null, so the block equals one built without a reason. The
        // blocked start then drops out of the free starts.
        val created = pro.createBlock("b1", start, start + 3_600_000, "  ").ok().block
        assertEquals(LessonBlock("b1", start, start + 3_600_000), created)
        assertEquals(listOf(created), pro.blocks(null, week.first, week.second).ok())
        assertFalse(start in freeStarts())
        assertEquals(Unit, pro.deleteBlock("b1").ok())
        // The pro lists blocks with a null pro id, while the member names pro1. The member cannot
        // create blocks.
        assertEquals(emptyList<LessonBlock>(), member.blocks("pro1", week.first, week.second).ok())
        assertEquals(ServerErrorCode.FORBIDDEN, member.createBlock("b2", start, start + 1, null).error().code)
    }

    @Test
    fun `L3 member books a free slot - taken, closed and profile failures read well`() = runBlocking {
        assertEquals(MyMainPro(MyMemberRef("m1", MainProRef("pro1", "정민호"))), member.myMainPro().ok())
        assertEquals(MyMainPro(null), api("guest-token").myMainPro().ok())
        val slots = member.slots("$today", "${today.plusDays(3)}").ok()
        // The range today to today plus three yields 4 days.
        assertEquals(Triple("정민호", 60, 4), Triple(slots.proName, slots.lessonMinutes, slots.days.size))
        val start = slots.days.flatMap { it.slots }.first().startAt
        val booking = member.book("k1", start, " 첫 레슨 ").ok()
        // endAt is start plus 60 minutes, the seeded lesson length. Sending k1 again returns the
        // same booking instead of a second one.
        assertEquals(Triple(BookingStatus.REQUESTED, start + 3_600_000, true), Triple(booking.status, booking.endAt, booking.canCancel))
        assertEquals(booking, member.book("k1", start, null).ok())
        // A second member taking the same start gets SlotTaken, with nearest alternatives that do
        // not include that start.
        val taken = BookingLogic.bookFailure(api("m2-token").book("k2", start, null).error())
        assertTrue(taken is BookFailure.SlotTaken && taken.nearest.isNotEmpty() && start !in taken.nearest)
        assertEquals(BookFailure.SLOT_TAKEN_MESSAGE, taken.message)
        // One minute past a real start is not a start, which gives SlotClosed with three nearest
        // times.
        val closed = BookingLogic.bookFailure(member.book("k3", start + 60_000, null).error())
        assertEquals("지금은 예약할 수 없는 시간이에요.", (closed as BookFailure.SlotClosed).message)
        assertEquals(3, closed.nearest.size)
        assertEquals(BookFailure.NoProfile("담당 프로님이 정해지면 예약할 수 있어요."), BookingLogic.bookFailure(api("m3-token").book("k4", start, null).error()))
        assertTrue(BookingLogic.bookFailure(api("guest-token").book("k5", start, null).error()) is BookFailure.NoProfile)
        // A network error maps to Other marked offline, with an empty message.
        assertEquals(BookFailure.Other("", offline = true), BookingLogic.bookFailure(ServerError(ServerErrorCode.NETWORK, "")))
    }

    @Test
    fun `L4 pro acts - book for a member, accept, decline, cancel, complete`() = runBlocking {
        val (a, b, c, d) = freeStarts().take(4)
        // A booking the pro makes for a member is confirmed at once.
        val forMember = pro.bookForMember("p1", a, "m2").ok()
        assertEquals(BookingStatus.CONFIRMED, forMember.status)
        val requested = member.book("m1", b, null).ok()
        // A version one ahead conflicts. Accepting at the current version confirms the booking and
        // raises its version by one.
        assertEquals("version_conflict", pro.accept("m1", requested.version + 1).error().reason)
        val accepted = pro.accept("m1", requested.version).ok()
        assertEquals(BookingStatus.CONFIRMED to requested.version + 1, accepted.status to accepted.version)
        val other = member.book("m2", c, null).ok()
        // The decline reason comes back trimmed, and cancelledByText with true gives the self
        // wording.
        assertEquals("일정이 안 맞아요", pro.decline("m2", other.version, " 일정이 안 맞아요 ").ok().declineReason)
        val mine = member.book("m3", d, null).ok()
        val cancelled = member.cancel("m3", mine.version, "사정이 생겼어요").ok()
        assertEquals(Triple(BookingStatus.CANCELLED, "member", "내가 취소했어요"), Triple(cancelled.status, cancelled.cancelledBy, BookingLogic.cancelledByText(cancelled, true)))
        assertEquals(BookingStatus.DONE, pro.complete("p1", forMember.version, "done").ok().status)
        // Completing a cancelled booking gives bad_status.
        assertEquals("bad_status", pro.complete("m3", cancelled.version, "done").error().reason)
    }

    @Test
    fun `L4 a member cannot cancel a confirmed lesson past its deadline`() = runBlocking {
        // A 400-hour cutoff sets the deadline to start − 400 × 3,600,000 ms, which is already past
        // for any start in the next four days. Only the member is refused; the pro can still
        // cancel.
        pro.saveSettings(pro.settings().ok().copy(cancelCutoffHours = 400)).ok()
        val start = freeStarts().first()
        val booking = pro.bookForMember("late", start, "m1").ok()
        assertEquals(start - 400 * 3_600_000L, booking.cancelDeadlineAt)
        assertEquals(CancelState.TooLate, BookingLogic.cancelState(booking, System.currentTimeMillis()))
        assertEquals("too_late", member.cancel("late", booking.version, null).error().reason)
        assertEquals("pro", pro.cancel("late", booking.version, null).ok().cancelledBy)
    }

    @Test
    fun `L5 lists - bookings by role, range and status, pros, member search, pro home`() = runBlocking {
        val (a, b) = freeStarts().take(2)
        member.book("r1", a, null).ok()
        pro.bookForMember("r2", b, "m2").ok()
        // The member sees only its own booking, while the pro sees both. Filtering on CONFIRMED
        // leaves r2, because r1 is still requested, and a range starting at b + 1 holds neither.
        assertEquals(listOf("r1"), member.bookings("member", week.first, week.second).ok().map { it.id })
        assertEquals(listOf("r1", "r2"), pro.bookings("pro", week.first, week.second).ok().map { it.id })
        assertEquals(listOf("r2"), pro.bookings("pro", week.first, week.second, status = BookingStatus.CONFIRMED).ok().map { it.id })
        assertEquals(emptyList<Booking>(), pro.bookings("pro", b + 1, week.second).ok())
        assertEquals(listOf(ProInfo("pro1", "정민호", 2, true), ProInfo("pro2", "한지수", 1, true)), member.pros().ok())
        // The query is trimmed, and its hyphenated digits match a phone stored without hyphens. A
        // null query returns all 4 members.
        assertEquals(listOf(MemberOption("m1", "김철수", "01012345678", "초급", true)), pro.members(" 010-1234 ").ok())
        assertEquals(4, pro.members(null).ok().size)
        val home = pro.proHome().ok()
        assertEquals(listOf("r1"), home.pendingRequests.map { it.id })
        // Only the requested r1 is pending on the pro's home, with 2 members, no unread chat and
        // today's date.
        assertEquals(Triple(0, 2, today.toString()), Triple(home.chatUnread, home.memberCount, home.date))
    }

    @Test
    fun `L6 booking rules for screens`() {
        val confirmed = Booking("x", BookingStatus.CONFIRMED, startAt = 100, endAt = 200, canCancel = true, cancelDeadlineAt = 50)
        // The deadline itself is too late: at 49 the booking can be cancelled, at 50 it cannot.
        // canCancel false with no deadline is also too late, a REQUESTED booking stays cancellable
        // past the deadline, and DONE gives None.
        assertEquals(CancelState.Available, BookingLogic.cancelState(confirmed, 49))
        assertEquals(CancelState.TooLate, BookingLogic.cancelState(confirmed, 50))
        assertEquals(CancelState.TooLate, BookingLogic.cancelState(confirmed.copy(canCancel = false, cancelDeadlineAt = null), 0))
        assertEquals(CancelState.Available, BookingLogic.cancelState(confirmed.copy(status = BookingStatus.REQUESTED), 999))
        assertEquals(CancelState.None, BookingLogic.cancelState(confirmed.copy(status = BookingStatus.DONE), 0))
        assertEquals("확정" to "예약이 확정됐어요.", BookingLogic.statusLabel(confirmed) to BookingLogic.memberHint(confirmed))
        assertEquals("프로님이 이번 신청은 받을 수 없대요.", BookingLogic.memberHint(confirmed.copy(status = BookingStatus.DECLINED)))
        val done = confirmed.copy(id = "d", status = BookingStatus.DONE, startAt = 10, endAt = 20)
        val past = confirmed.copy(id = "p", startAt = 0, endAt = 150)
        // At time 150, upcoming keeps the booking that ends at 200. History takes the done booking
        // and the one that ended at 150, which still needs marking.
        assertEquals(listOf(confirmed), BookingLogic.upcoming(listOf(done, past, confirmed), 150))
        assertEquals(listOf(done, past), BookingLogic.history(listOf(done, past, confirmed), 150))
        assertTrue(BookingLogic.needsMark(past, 150))
        val day = LocalDate(2023, 5, 30)
        // The strip runs over consecutive days across a month end.
        assertEquals(listOf(day, LocalDate(2023, 5, 31), LocalDate(2023, 6, 1)), BookingLogic.dateStrip(day, 3))
        // 02:10 UTC is 11:10 in Seoul at UTC+9. Slots for a day come back sorted by start, and a
        // day without slots gives an empty list.
        val eleven = Instant.parse("2023-05-30T02:10:00Z").toEpochMilli()
        val slots = Slots(days = listOf(SlotDay("2023-05-30", listOf(Slot(eleven + 1), Slot(eleven)))))
        assertEquals(listOf(Slot(eleven), Slot(eleven + 1)), BookingLogic.slotsOn(day, slots))
        assertEquals(emptyList<Slot>(), BookingLogic.slotsOn(LocalDate(2023, 5, 31), slots))
        assertEquals("5월 30일 (화) 11:10 · 50분 · 정민호 프로", BookingLogic.slotSummary(Slot(eleven), 50, "정민호"))
        assertEquals("가까운 시간: 5월 30일 (화) 11:10", BookingLogic.nearestText(listOf(eleven)))
        assertNull(BookingLogic.nearestText(emptyList()))
    }

    @Test
    fun `L7 settings rules - hours check, summary, labels and choices`() {
        // Ranges that only touch, 600–720 and 720–800, pass. Overlapping ones are reported with
        // their weekday, where 1 is Monday. An end not after its start, weekday 8 and minute 1441
        // are each rejected.
        assertNull(BookingLogic.validateHours(listOf(LessonHour(1, 600, 720), LessonHour(1, 720, 800))))
        assertEquals("월요일에 시간이 겹쳐요.", BookingLogic.validateHours(listOf(LessonHour(1, 700, 800), LessonHour(1, 600, 720))))
        assertEquals("수요일의 끝나는 시간이 시작보다 빨라요.", BookingLogic.validateHours(listOf(LessonHour(3, 600, 600))))
        assertEquals("요일을 다시 확인해 주세요.", BookingLogic.validateHours(listOf(LessonHour(8, 600, 700))))
        assertEquals("시간을 다시 확인해 주세요.", BookingLogic.validateHours(listOf(LessonHour(2, 600, 1441))))
        val hours = listOf(LessonHour(1, 840, 1080), LessonHour(1, 600, 720), LessonHour(2, 1200, 1440))
        // A day's ranges are sorted by start. 600 is 오전 10:00 and 720 is 오후 12:00, an end in the
        // same half as its start leaves out 오후, 1440 shows as 오전 12:00, and a day with no hours is
        // 쉬는 날.
        assertEquals("오전 10:00 ~ 오후 12:00, 오후 2:00 ~ 6:00", BookingLogic.hoursSummary(hours, 1))
        assertEquals("오후 8:00 ~ 오전 12:00", BookingLogic.hoursSummary(hours, 2))
        assertEquals("쉬는 날", BookingLogic.hoursSummary(hours, 3))
        assertEquals(listOf("언제든 취소할 수 있어요", "24시간 전까지"), listOf(0, 24).map(BookingLogic::cutoffLabel))
        // Zero has its own wording. 120 minutes reads as 2시간, while 90 stays in minutes.
        assertEquals(listOf("바로 신청할 수 있어요", "30분 전까지", "2시간 전까지", "90분 전까지"), listOf(0, 30, 120, 90).map(BookingLogic::leadLabel))
        assertEquals(11, BookingLogic.lessonMinuteChoices.size)
    }
}
