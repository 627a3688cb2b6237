/*
 * Pins the text KoreanFormat writes and reads: numbers, won, dates and phone numbers out, and
 * amounts and dates in. Amounts may mix digits, commas, signs and unit words, and dates must carry
 * their year. Each test is a flat list of input and expected-output pairs.
 */
package com.velnerio.core.common

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class KoreanFormatTest {

    @Test
    fun `formats numbers, won, dates and phones`() {
        assertEquals("1,500,000", KoreanFormat.number(1_500_000L))
        assertEquals("1,500,000원", KoreanFormat.won(1_500_000L))
        assertEquals("-", KoreanFormat.won(null))
        assertEquals("2024. 5. 12.", KoreanFormat.date(LocalDate.of(2024, 5, 12)))
        assertEquals("-", KoreanFormat.date(null))
        assertEquals("2024년 5월 12일", KoreanFormat.dateLong(LocalDate.of(2024, 5, 12)))
        assertEquals("2024. 5. 12. 09:05", KoreanFormat.dateTime(LocalDateTime.of(2024, 5, 12, 9, 5)))
        assertEquals("2024년 5월", KoreanFormat.yearMonth(2024, 5))
        assertEquals("010-1234-5678", KoreanFormat.phone("01012345678"))
        // Phone grouping follows length and prefix: eleven digits split 3-4-4, ten digits 3-3-4, a
        // 02 prefix keeps two digits in front, eight digits split 4-4, and input too short to
        // group comes back unchanged.
        assertEquals("016-123-4567", KoreanFormat.phone("0161234567"))
        assertEquals("02-1234-5678", KoreanFormat.phone("0212345678"))
        assertEquals("1588-1234", KoreanFormat.phone("15881234"))
        assertEquals("123", KoreanFormat.phone("123"))
    }

    @Test
    fun `reads amounts with commas, words and units`() {
        assertEquals(1_500_000L, KoreanFormat.parseAmount("150만원"))
        assertEquals(120_000_000L, KoreanFormat.parseAmount("1억 2천만원"))
        assertEquals(12_000L, KoreanFormat.parseAmount("합계 12,000원"))
        assertEquals(25_000L, KoreanFormat.parseAmount("2만 5000원"))
        assertEquals(15_000L, KoreanFormat.parseAmount("1.5만"))
        assertEquals(-50_000L, KoreanFormat.parseAmount("-50,000원"))
        assertEquals(-30_000L, KoreanFormat.parseAmount("합계 -3만원"))
        // Unit words stack, so 3백만 is 3 × 100 × 10,000 = 3,000,000. A minus sign still counts when
        // words come before it, as in 합계 -3만원 giving -30,000.
        assertEquals(3_000_000L, KoreanFormat.parseAmount("3백만원"))
        assertEquals(500L, KoreanFormat.parseAmount("5백원"))
        assertEquals(3_500L, KoreanFormat.parseAmount("3천5백원"))
        assertEquals(125_000_000L, KoreanFormat.parseAmount("1억 2천5백만원"))
        assertNull(KoreanFormat.parseAmount("금액 없음"))
    }

    @Test
    fun `reads dates that carry their year`() {
        val day = LocalDate.of(2026, 2, 4)
        listOf("2026년 2월 4일 (수)", "2026.2.4", "2026. 2. 4.", "2026-02-04", "계약 2026/02/04 오후")
            .forEach { assertEquals(day, KoreanFormat.parseDate(it), it) }
        // A month and day with no year give null, and an impossible day such as February 30 gives
        // null instead of rolling into March.
        assertNull(KoreanFormat.parseDate("2월 4일"))
        assertNull(KoreanFormat.parseDate("2026-02-30"))
    }
}
