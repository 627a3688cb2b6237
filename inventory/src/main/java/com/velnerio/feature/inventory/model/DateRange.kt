package com.velnerio.feature.inventory.model

import java.time.LocalDate
import java.time.YearMonth

/**
 * 날짜 범위. 양 끝을 모두 포함하는 닫힌 구간.
 */
data class DateRange(val start: LocalDate, val end: LocalDate) {
    /**
     * Both ends are inclusive, so a range with start equal to end contains exactly that one day.
     */
    operator fun contains(date: LocalDate): Boolean = !date.isBefore(start) && !date.isAfter(end)

    /**
     * of(Mar 10, Mar 1) gives start Mar 1, end Mar 10; month(2024-02) ends on Feb 29.
     */
    companion object {
        /** 두 날짜로 범위를 만든다. 거꾸로 넘겨도 바로잡는다. */
        fun of(a: LocalDate, b: LocalDate): DateRange =
            if (a.isAfter(b)) DateRange(b, a) else DateRange(a, b)

        /** 그 달 전체. */
        fun month(month: YearMonth): DateRange =
            DateRange(month.atDay(1), month.atEndOfMonth())
    }
}
