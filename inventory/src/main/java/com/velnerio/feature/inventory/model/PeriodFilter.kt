/*
 * Models the inventory period choices and turns each one into a date range, a chip label, a Korean
 * description and a file-name tag. Every function takes today's date from the caller, so each
 * result is relative to that date. Custom reads its endpoints through first and last, so reversed
 * input still yields ordered output. range returns null for All, which means no date limit.
 */
package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter

sealed interface PeriodFilter {
    /** 전체 — 모든 record. */
    data object All : PeriodFilter
    data object ThisMonth : PeriodFilter
    data object LastMonth : PeriodFilter
    data object ThisYear : PeriodFilter
    /**
     * start and end are stored as given. When start is after end, first and last swap them.
     */
    data class Custom(val start: LocalDate, val end: LocalDate) : PeriodFilter {
        /** start·end 중 이른 날짜. */
        val first: LocalDate get() = if (start.isAfter(end)) end else start

        /** start·end 중 늦은 날짜. */
        val last: LocalDate get() = if (start.isAfter(end)) start else end
    }

    /** null 이면 기간 제한 없음(전체). */
    fun range(today: LocalDate): DateRange? = when (this) {
        All -> null
        ThisMonth -> DateRange.month(YearMonth.from(today))
        LastMonth -> DateRange.month(YearMonth.from(today).minusMonths(1))
        // The range covers the whole calendar year of today, including days after today.
        ThisYear -> DateRange(
            LocalDate.of(today.year, 1, 1),
            LocalDate.of(today.year, 12, 31),
        )
        is Custom -> DateRange(first, last)
    }

    fun chipLabel(today: LocalDate): String = when (this) {
        All -> "전체"
        ThisMonth -> "이번 달"
        LastMonth -> "지난 달"
        ThisYear -> "올해"
        is Custom -> shortRange(first, last, today)
    }

    /**
     * 한국어 기간 설명.
     *
     * [All] 은 데이터의 실제 범위(최초 거래일 ~ 마지막 거래일)를 함께 보여준다.
     */
    fun describe(
        today: LocalDate,
        records: List<InventoryRecord> = emptyList(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = when (this) {
        ThisMonth -> KoreanFormat.yearMonth(today.year, today.monthValue)
        LastMonth -> YearMonth.from(today).minusMonths(1).let {
            KoreanFormat.yearMonth(it.year, it.monthValue)
        }
        ThisYear -> "${today.year}년"
        is Custom -> "${KoreanFormat.date(first)} ~ ${KoreanFormat.date(last)}"
        All -> {
            // The span comes from each record's effectiveDate in the given zone. With no records,
            // min and max are null, so only the plain label is returned.
            val dates = records.map { it.effectiveDate(zone) }
            val min = dates.minByOrNull { it.toEpochDay() }
            val max = dates.maxByOrNull { it.toEpochDay() }
            if (min != null && max != null) {
                "전체 기간 (${KoreanFormat.date(min)} ~ ${KoreanFormat.date(max)})"
            } else {
                "전체 기간"
            }
        }
    }

    /** 파일 이름에 붙이는 기간 태그. */
    fun fileTag(today: LocalDate): String = when (this) {
        ThisMonth -> YearMonth.from(today).format(YEAR_MONTH)
        LastMonth -> YearMonth.from(today).minusMonths(1).format(YEAR_MONTH)
        ThisYear -> "${today.year}"
        is Custom -> "${first.format(COMPACT)}-${last.format(COMPACT)}"
        // All has no fixed span, so the tag carries today's date in yyyyMMdd form.
        All -> "전체_${today.format(COMPACT)}"
    }

    companion object {
        /**
         * Custom is left out because it needs explicit dates.
         */
        val presets: List<PeriodFilter> get() = listOf(ThisMonth, LastMonth, ThisYear, All)

        private val YEAR_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")
        private val COMPACT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd")

        /**
         * fmt drops the year for dates in today's year, giving forms like 3.5 – 4.2. When start
         * equals end, the output is a single date.
         */
        internal fun shortRange(start: LocalDate, end: LocalDate, today: LocalDate): String {
            fun fmt(d: LocalDate) =
                if (d.year == today.year) "${d.monthValue}.${d.dayOfMonth}" else "${d.year}.${d.monthValue}.${d.dayOfMonth}"
            return if (start == end) fmt(start) else "${fmt(start)} – ${fmt(end)}"
        }
    }
}
