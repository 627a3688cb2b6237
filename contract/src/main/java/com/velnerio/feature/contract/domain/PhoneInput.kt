package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat

/**
 * 전화번호 정리·추출·표시 규칙.
 */
object PhoneInput {

    const val MAX_DIGITS = 11

    /** 숫자만 남기고 11자리로 제한. */
    fun sanitize(input: String): String =
        input.filter { it.isDigit() }.take(MAX_DIGITS)

    private val phonePattern =
        Regex("""(?:\+?82[-.\s]?)?0\d{1,2}[-.\s)]*\d{3,4}[-.\s]*\d{4}""")

    /** 잡음 섞인 문자열에서 전화번호 숫자만 추출한다. 패턴이 없으면 원문의 숫자만 남긴다. */
    fun extractDigits(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        // With no match, every digit in the raw text is kept, so the result may not be a phone
        // number.
        val found = phonePattern.find(raw)?.value ?: raw
        var digits = found.filter { it.isDigit() }
        // 국가번호 82로 시작하면 국내 형식(0으로 시작)으로 바꾼다
        if (digits.startsWith("82") && digits.length >= 11) {
            // Strips the country code and any leading 0 that follows it, then adds a single 0.
            // Both "+82 10-1234-5678" and "82 010..." become "01012345678".
            digits = "0" + digits.removePrefix("82").removePrefix("0")
        }
        // The cap to 11 digits is applied after the country-code rewrite, so a 12-digit
        // "8201012345678" first becomes 11 digits.
        return digits.take(MAX_DIGITS)
    }

    /**
     * 숫자가 전화번호처럼 생겼는가를 거칠게 판별한다.
     *  - 010 → 정확히 11자리
     *  - 01x → 10~11자리
     *  - 그 외 → 9~11자리, 또는 1로 시작하는 8자리(대표번호)
     */
    fun isPlausible(digits: String): Boolean = when {
        digits.startsWith("010") -> digits.length == 11
        digits.startsWith("01") -> digits.length in 10..11
        else -> digits.length in 9..11 || (digits.length == 8 && digits.startsWith("1"))
    }

    /**
     * 숫자 문자열을 전화번호로 포맷한다.
     * 비어있으면 빈 값, 11자리를 넘으면 숫자 그대로, 중간 길이는 부분 포맷,
     * 일부 완결된 길이에서는 표준 포맷(KoreanFormat)을 쓴다.
     */
    fun format(raw: String): String {
        val d = raw.filter { it.isDigit() }
        val n = d.length
        if (n == 0) return ""
        // More than 11 digits cannot be a phone number, so they are shown without separators.
        if (n > MAX_DIGITS) return d
        val complete = KoreanFormat.phone(d)
        return when {
            d.startsWith("02") -> when {
                n <= 2 -> d
                n <= 5 -> "02-${d.substring(2)}"
                n <= 9 -> "02-${d.substring(2, 5)}-${d.substring(5)}"
                // Ten digits starting with 02 form a complete number, so the standard format is
                // used. Eleven digits split 4-4 after the area code.
                n == 10 -> complete
                else -> "02-${d.substring(2, 6)}-${d.substring(6)}"
            }
            // 1544·1588 등 대표번호 — 4자리에서 끊어 분할한다.
            d.startsWith("1") -> when {
                n <= 4 -> d
                n == 8 -> complete
                else -> d.substring(0, 4) + "-" + d.substring(4)
            }
            d.startsWith("01") -> when {
                n <= 3 -> d
                n <= 7 -> "${d.substring(0, 3)}-${d.substring(3)}"
                // Only 011 to 019 numbers use 10 digits. A 10-digit number starting with 010 is
                // still being typed and is split 3-4-3.
                n == 10 && !d.startsWith("010") -> complete  // 구형 3자리 번호
                n <= 10 -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
                else -> complete
            }
            else -> when { // 0xx 기타 지역번호
                n <= 3 -> d
                n <= 6 -> "${d.substring(0, 3)}-${d.substring(3)}"
                n <= 9 -> "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
                // This branch gives the same 3-3-4 split as the one above. For example,
                // "0311234567" becomes "031-123-4567".
                n == 10 -> "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}"
                else -> "${d.substring(0, 3)}-${d.substring(3, 7)}-${d.substring(7)}"
            }
        }
    }

    /** 전화 표시값. 비어있거나 공백뿐이면 빈 문자열을 반환한다. */
    fun display(digits: String): String = if (digits.isBlank()) "" else format(digits)
}
