package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import java.time.LocalDate

/**
 * 날짜 텍스트를 계약일로 해석한다.
 *
 * 연도가 없거나 잘렸으면 현재 연도를 가정하되 미래로 새는 날짜는 전년으로 보내고,
 * 추측했음을 [Reading.yearGuessed]로 호출자에게 알린다.
 */
object ContractDates {

  data class Reading(val date: LocalDate, val yearGuessed: Boolean)

  private val monthDay = Regex("""(\d{1,2})\s*(?:월|[./-])\s*(\d{1,2})""")

  /** [read]로 해석한 날짜만 돌려준다. 해석할 수 없으면 null. */
  fun parse(text: String?, today: LocalDate = LocalDate.now()): LocalDate? = read(text, today)?.date

  /**
   * 날짜 텍스트를 해석한다. 해석할 수 없으면 null.
   */
  fun read(text: String?, today: LocalDate = LocalDate.now()): Reading? {
    if (text.isNullOrBlank()) return null

    // 연도가 세 자리로 잘린 경우(예: "202."): 월·일만 믿고 연도는 추측한다.
    val digits = Regex("""\d+""").findAll(text).map { it.value }.toList()
    // A three-digit first number starting with "20" is taken as a cut-off year, so only the second
    // and third numbers are trusted as month and day, and the year is guessed.
    if (digits.size >= 3 && digits[0].length == 3 && digits[0].startsWith("20")) {
      return guessYear(digits[1].toIntOrNull(), digits[2].toIntOrNull(), today)
    }

    // "2026년 2월 4일"처럼 연도가 온전히 적힌 형식.
    KoreanFormat.parseDate(text)?.let { explicit ->
      return if (explicit.year in 2000..2099) Reading(explicit, yearGuessed = false) else null
    }

    // 연도가 아예 없는 경우에만 현재 연도를 가정한다 — 추측임을 밝혀 둔다.
    if (digits.size != 2) return null
    // This runs only when the text holds exactly two numbers, so month/day text that also carries
    // a year never reaches here.
    val match = monthDay.find(text) ?: return null
    return guessYear(match.groupValues[1].toIntOrNull(), match.groupValues[2].toIntOrNull(), today)
  }

  /** 미래로 새는 날짜는 전년으로 되돌린다 — 2월에 읽은 11월이 올해 11월로 잡히면 안 된다. */
  private fun guessYear(month: Int?, day: Int?, now: LocalDate): Reading? {
    month ?: return null
    day ?: return null
    // Impossible dates such as 2/30 make LocalDate.of throw, and the reading then returns null
    // instead.
    val candidate = runCatching { LocalDate.of(now.year, month, day) }.getOrNull() ?: return null
    // Up to 31 days ahead counts as this year. For example, on Feb 4 a reading of "3/1" stays this
    // year, but "11/20" moves back to last year's November.
    val guess = if (candidate.isAfter(now.plusDays(FUTURE_TOLERANCE_DAYS))) candidate.minusYears(1) else candidate
    return Reading(guess, yearGuessed = true)
  }

  /** 오늘보다 이 일수까지는 미래 날짜도 받아들인다. */
  private const val FUTURE_TOLERANCE_DAYS = 31L

  /**
   * 해석된 날짜가 믿을 만한지 본다. 오늘보다 [FUTURE_TOLERANCE_DAYS]일 넘게 미래이거나
   * [MAX_AGE_YEARS]년보다 오래된 날짜는 거절한다.
   */
  fun isPlausible(date: LocalDate, today: LocalDate = LocalDate.now()): Boolean = !date.isAfter(today.plusDays(FUTURE_TOLERANCE_DAYS)) && !date.isBefore(today.minusYears(MAX_AGE_YEARS))

  // 받아들이는 가장 오래된 날짜의 나이(년).
  private const val MAX_AGE_YEARS = 10L
}
