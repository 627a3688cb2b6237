/*
 * Formats numbers, won amounts, dates and phone numbers the Korean way for screens and files, and
 * reads amounts and four-digit-year dates back out of free text. Both parsers return null instead
 * of throwing.
 */
package com.velnerio.core.common

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/** 화면·파일에 쓰는 한국식 숫자·금액·날짜·전화 표기와, 그 표기를 다시 읽는 파서. */
object KoreanFormat {

    /** 천 단위 콤마: 1500000 → "1,500,000". */
    fun number(value: Long): String = String.format(Locale.ROOT, "%,d", value)

    fun number(value: Int): String = number(value.toLong())

    /** "1,500,000원". 금액이 없으면 "-". */
    fun won(amount: Long?): String = amount?.let { number(it) + "원" } ?: "-"

    /** "2024. 5. 12.". 날짜가 없으면 "-". */
    fun date(d: LocalDate?): String = d?.let { "${it.year}. ${it.monthValue}. ${it.dayOfMonth}." } ?: "-"

    /** "2024년 5월 12일". */
    fun dateLong(d: LocalDate): String = "${d.year}년 ${d.monthValue}월 ${d.dayOfMonth}일"

    /** "2024. 5. 12. 14:05". */
    fun dateTime(t: LocalDateTime): String =
        date(t.toLocalDate()) + String.format(Locale.ROOT, " %02d:%02d", t.hour, t.minute)

    /** "2024년 5월". */
    fun yearMonth(year: Int, month: Int): String = "${year}년 ${month}월"

    /** 완결된 번호의 표준 표기: 010-1234-5678, 016-123-4567, 02-1234-5678, 1588-1234. 그 밖의 길이는 숫자 그대로. */
    fun phone(digits: String): String {
        val d = digits.filter { it.isDigit() }
        // Eight digits starting with 1 split four and four: 15881234 becomes 1588-1234.
        if (d.length == 8 && d.startsWith("1")) return "${d.take(4)}-${d.drop(4)}"
        // 02 numbers of 9 or 10 digits take a two-digit head and other 10- or 11-digit numbers
        // three; the middle is whatever is left before the last four, so 0161234567 becomes
        // 016-123-4567.
        val head = when {
            d.length in 9..10 && d.startsWith("02") -> 2
            d.length in 10..11 -> 3
            else -> return d
        }
        return "${d.substring(0, head)}-${d.substring(head, d.length - 4)}-${d.takeLast(4)}"
    }

    /**
     * A further number continues the run only right after a unit word, so "1억 2천5백만" is one run
     * while "12,000 34" stops at 12,000.
     */
    private val amountRun = Regex("""-?\d[\d,]*(?:\.\d+)?(?:\s*[억만천백])*(?:(?<=[억만천백])\s*\d[\d,]*(?:\.\d+)?(?:\s*[억만천백])*)*""")
    private val amountToken = Regex("""\d[\d,]*(?:\.\d+)?|[억만천백]""")

    /**
     * 글 속 첫 금액을 원 단위로 읽는다: "합계 12,000원" → 12000, "150만원" → 1500000,
     * "1억 2천5백만원" → 125000000, "-50,000원" → -50000. 숫자가 없으면 null.
     */
    fun parseAmount(text: String): Long? {
        val run = amountRun.find(text)?.value ?: return null
        var total = BigDecimal.ZERO
        var group = BigDecimal.ZERO
        var pending: BigDecimal? = null
        // Numbers wait in pending; 천 or 백 add pending times that unit to group, and 만 or 억
        // multiply the group into total. For "1억 2천5백만": 1억 gives 100,000,000, then 2천 plus 5백 is
        // 2,500, times 만 is 25,000,000, giving 125,000,000.
        for (token in amountToken.findAll(run).map { it.value }) {
            when (token) {
                "천", "백" -> { group += (pending ?: BigDecimal.ONE) * if (token == "천") THOUSAND else HUNDRED; pending = null }
                "만", "억" -> {
                    // A bare unit with no number before it counts as one of that unit.
                    val part = if (pending == null && group.signum() == 0) BigDecimal.ONE else group + (pending ?: BigDecimal.ZERO)
                    total += part * if (token == "만") MAN else EOK
                    group = BigDecimal.ZERO
                    pending = null
                }
                else -> pending = token.replace(",", "").toBigDecimal()
            }
        }
        // Tokens never include the minus, so the sign is read from the run and applied once at the
        // end.
        val sum = (total + group + (pending ?: BigDecimal.ZERO)).let { if (run.startsWith("-")) it.negate() else it }
        // Decimals round half-up, so "1.5만" gives 15,000; a sum beyond Long makes longValueExact
        // throw, which yields null.
        return runCatching { sum.setScale(0, RoundingMode.HALF_UP).longValueExact() }.getOrNull()
    }

    private val HUNDRED = BigDecimal(100)
    private val THOUSAND = BigDecimal(1_000)
    private val MAN = BigDecimal(10_000)
    private val EOK = BigDecimal(100_000_000)

    /**
     * The lookarounds stop the year or day from being cut out of a longer digit run, and 년 or . /
     * - may be mixed between parts.
     */
    private val datePattern = Regex("""(?<!\d)(\d{4})\s*(?:년|[./-])\s*(\d{1,2})\s*(?:월|[./-])\s*(\d{1,2})(?!\d)""")

    /**
     * 연도가 적힌 날짜를 연·월·일 순으로 읽는다: "2026년 2월 4일", "2026.2.4", "2026. 2. 4.",
     * "2026-02-04", "2026/02/04" (앞뒤 글은 무시). 연도가 없거나 없는 날이면 null.
     */
    fun parseDate(text: String): LocalDate? {
        val m = datePattern.find(text) ?: return null
        val (y, mo, d) = m.destructured
        // LocalDate.of throws for a day that does not exist, such as February 30, which becomes
        // null.
        return runCatching { LocalDate.of(y.toInt(), mo.toInt(), d.toInt()) }.getOrNull()
    }
}
