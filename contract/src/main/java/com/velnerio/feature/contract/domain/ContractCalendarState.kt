package com.velnerio.feature.contract.domain

import java.time.LocalDate
import java.time.YearMonth

/**
 * 달력 화면에 한 번에 그릴 상태. 선택된 날에 기록이 없으면 [selected]는 빈 [ContractDay]를 돌려준다.
 */
data class ContractCalendarState(
  val month: YearMonth,
  val selectedDay: LocalDate = month.atDay(1),
  val days: Map<LocalDate, ContractDay> = emptyMap(),
  val monthCount: Int = 0,
  val monthAmount: Long = 0,
  val monthWithoutAmount: Int = 0,
) {
  /**
   * A day with no records gives an empty ContractDay instead of null, so the screen can always
   * draw the selected day.
   */
  val selected: ContractDay get() = days[selectedDay] ?: ContractDay(selectedDay, emptyList())

  /**
   * Days with no entry in the map count as 0.
   */
  fun countOn(date: LocalDate): Int = days[date]?.count ?: 0

  companion object {
    /** 빈 달력 (모든 날이 0건). 선택일은 [ContractCalendar.defaultDay]가 정한다. */
    fun empty(month: YearMonth, today: LocalDate = LocalDate.now()): ContractCalendarState =
      ContractCalendarState(
        month = month,
        selectedDay = ContractCalendar.defaultDay(month, today, emptySet()),
      )
  }
}
