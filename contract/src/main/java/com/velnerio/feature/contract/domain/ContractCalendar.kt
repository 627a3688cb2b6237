package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/** 계약 캘린더의 순수 로직(화면 상태 [ContractCalendarState] 산출). Android 의존 0. */
object ContractCalendar {

    /** 요청 월이 없으면 [today]가 속한 달. */
    fun monthOrCurrent(month: YearMonth?, today: LocalDate): YearMonth = month ?: YearMonth.from(today)

    /**
     * 저장된 계약 전체 → 월 상태. 순수.
     *  - 월은 [chosenMonth](없으면 [today]가 속한 달).
     *  - 선택 일은 요청값이 월 안에 있으면 그 일, 아니면 **오늘(현재 달이면) > 마지막 계약일 > 1일**.
     *  - 날짜별 묶음의 각 그룹은 [ContractRecord.newestFirst] 순.
     */
    fun build(
        contracts: List<ContractRecord>,
        chosenMonth: YearMonth?,
        chosenDay: LocalDate?,
        zone: ZoneId = ZoneId.systemDefault(),
        today: LocalDate = LocalDate.now(zone),
    ): ContractCalendarState {
        val month = monthOrCurrent(chosenMonth, today)
        // Uses the zoned effective date, so a record near midnight can fall into a different month
        // depending on zone.
        val inMonth = contracts.filter { YearMonth.from(it.effectiveDate(zone)) == month }
        // Sorting before groupBy keeps each day's list in newestFirst order, because groupBy
        // preserves encounter order.
        val days = inMonth.sortedWith(ContractRecord.newestFirst)
            .groupBy { it.effectiveDate(zone) }
            .mapValues { (date, list) -> ContractDay(date, list) }
        val selected = selectedDay(month, chosenDay, today, days.keys)
        // Records with no amount add 0 to the total and are counted separately as unset.
        val total = inMonth.sumOf { it.amount ?: 0L }
        val unset = inMonth.count { it.amount == null }
        return ContractCalendarState(month, selected, days, inMonth.size, total, unset)
    }

    /** 선택 일 결정: 요청이 같은 월이면 그대로, 아니면 기본 선택일. */
    fun selectedDay(
        month: YearMonth,
        chosenDay: LocalDate?,
        today: LocalDate,
        daysWithContracts: Set<LocalDate>,
    ): LocalDate =
        if (chosenDay != null && YearMonth.from(chosenDay) == month) chosenDay
        else defaultDay(month, today, daysWithContracts)

    /** 월 진입 시 기본 선택일: **오늘(현재 달이면) → 마지막 계약일 → 1일**. */
    fun defaultDay(month: YearMonth, today: LocalDate, daysWithContracts: Set<LocalDate>): LocalDate = when {
        // Today wins only when viewing the current month; other months fall back to their latest
        // contract day, then the 1st.
        YearMonth.from(today) == month -> today
        else -> daysWithContracts.filter { YearMonth.from(it) == month }.maxOrNull() ?: month.atDay(1)
    }

    /**
     * 캘린더 날짜 탭 후 선택 일 — 현재 선택과 상관없이 탭한 날로 전환한다.
     */
    fun afterTap(current: LocalDate?, tapped: LocalDate): LocalDate = tapped

    /**
     * 네비용 "yyyyMM" → YearMonth(잘못된 입력 무시). 6자리 숫자 + 유효 연·월만 통과.
     *  - `parseMonth("202405")` → 2024-05
     *  - `parseMonth("202513")` → null (월 범위 밖)
     *  - `parseMonth("2024")`   → null (길이 부족)
     */
    fun parseMonth(raw: String?): YearMonth? {
        // Separators are stripped first, so "2024-05" also parses as May 2024.
        val s = raw?.trim()?.filter { it.isDigit() } ?: return null
        if (s.length != 6) return null
        val y = s.substring(0, 4).toIntOrNull() ?: return null
        val m = s.substring(4, 6).toIntOrNull() ?: return null
        // Range checks run before YearMonth.of, which would throw on a month outside 1..12.
        if (y !in 1900..2999 || m !in 1..12) return null
        return YearMonth.of(y, m)
    }

    /**
     * 네비용 ISO 날짜(LocalDate toString) → LocalDate(잘못된 입력 무시). 빈 값은 null.
     *  - `parseDay("2024-05-12")` → 2024-05-12
     *  - `parseDay("2024-13-40")` → null
     *  - `parseDay(null)` → null
     */
    fun parseDay(raw: String?): LocalDate? {
        val s = raw?.trim() ?: return null
        if (s.isEmpty()) return null
        // LocalDate.parse throws on malformed or impossible dates; runCatching turns that into
        // null.
        return runCatching { LocalDate.parse(s) }.getOrNull()
    }
}
