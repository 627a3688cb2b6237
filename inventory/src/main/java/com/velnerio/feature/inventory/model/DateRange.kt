package com.velnerio.feature.inventory.model

import java.time.LocalDate
import java.time.YearMonth

/**
 * 日付の範囲。両端とも含む閉区間。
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
        /** 2 点から範囲を作る。逆順で渡されても正規化する。 */
        fun of(a: LocalDate, b: LocalDate): DateRange =
            if (a.isAfter(b)) DateRange(b, a) else DateRange(a, b)

        /** その⽉いっぱい。 */
        fun month(month: YearMonth): DateRange =
            DateRange(month.atDay(1), month.atEndOfMonth())
    }
}
