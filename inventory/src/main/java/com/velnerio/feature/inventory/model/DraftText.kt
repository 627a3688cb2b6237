package com.velnerio.feature.inventory.model

import java.time.DateTimeException
import java.time.LocalDate
import java.util.Locale

/**
 * 거래 입력 폼의 텍스트 입력 정책.
 * 순수 함수(프레임 무관).
 */
object DraftText {
    /** 메모 상한. */
    const val MAX_MEMO = 500

    // 금액 숫자 최대 자릿수.
    private const val MAX_AMOUNT_DIGITS = 13

    // --- 1) 입력 정리: 붙여넣기/키보드 임의 길이 차단(키보드는 힌트일 뿐 보장 아님) ---
    // 값을 받아 값을 돌려주는 순수 함수.

    /** 날짜 필드 → 숫자만 8자리(YYYYMMDD). */
    fun sanitizeDateDigits(raw: String): String = raw.filter(Char::isDigit).take(8)

    /** 금액 필드 → 숫자만(앞자리 0 제거: "007" → "7", 단 "0"은 유지). */
    fun sanitizeAmountDigits(raw: String): String {
        val digits = raw.filter(Char::isDigit)
        // A lone "0" is kept as is, and an all-zero run like "000" collapses to "0" rather than to
        // an empty string.
        val trimmed = if (digits.length > 1) digits.trimStart('0').ifEmpty { "0" } else digits
        // The cap runs after zero trimming, so leading zeros never use up the 13-digit budget.
        return trimmed.take(MAX_AMOUNT_DIGITS)
    }

    /**
     * 품목 필드 → 5000자 캡. 붙여넣기 한 번에 무제한 문자열이 들어오는 걸 막는다.
     * 이미 캡을 넘은 상태에서 늘어나는 입력만 막고, 줄이는 방향은 통과 —
     * 그래야 기존 초과 데이터를 자르지 않고 사용자가 직접 줄일 수 있다.
     */
    fun sanitizeItemsText(raw: String, previous: String = ""): String =
        if (raw.length > ItemsText.MAX_LENGTH && raw.length > previous.length) {
            // When the previous text is already at or over the cap, the growing edit is rejected
            // whole, so existing overflow is never cut down further.
            if (previous.length >= ItemsText.MAX_LENGTH) previous else raw.take(ItemsText.MAX_LENGTH)
        } else {
            raw
        }

    // --- 2) 표시값 변환 (상태는 digits; 표시만 가공) ---

    fun dateToDigits(date: LocalDate): String =
        String.format(Locale.ROOT, "%04d%02d%02d", date.year, date.monthValue, date.dayOfMonth)

    /** digits → 검증된 LocalDate, 존재하지 않는 날짜(2/31 등)·비완전 입력은 null. */
    fun parseDateDigits(digits: String): LocalDate? {
        if (digits.length != 8 || !digits.all(Char::isDigit)) return null
        return try {
            // Month 13 or February 31 make LocalDate.of throw DateTimeException, which becomes
            // null here.
            LocalDate.of(digits.substring(0, 4).toInt(), digits.substring(4, 6).toInt(), digits.substring(6, 8).toInt())
        } catch (_: DateTimeException) {
            null
        }
    }

    /** digits → "YYYY-MM-DD" 표시(채운 만큼만). */
    fun formatDateDigits(digits: String): String {
        val d = digits.take(8)
        return buildString {
            d.forEachIndexed { i, c ->
                if (i == 4 || i == 6) append('-')
                append(c)
            }
        }
    }

    /** 표시용 천단위 콤마(상태값엔 안 넣음). */
    fun groupThousands(digits: String): String {
        if (digits.length <= 3) return digits
        val sb = StringBuilder()
        // The size of the leading group, 0 to 2. For "1234567", first = 1 gives "1,234,567"; for
        // "123456", first = 0, and i != 0 keeps a comma from leading.
        val first = digits.length % 3
        digits.forEachIndexed { i, c ->
            if (i != 0 && (i - first) % 3 == 0) sb.append(',')
            sb.append(c)
        }
        return sb.toString()
    }

    // --- 3) 커서: 콤마/하이픈 때문에 자릿수 기준으로 매핑 ---

    /** 원본(digits) 인덱스 offset → formatted 기준 커서 인덱스. */
    fun originalToTransformed(formatted: String, offset: Int): Int {
        // An offset past the digit count falls through to the end of the formatted text.
        if (offset <= 0) return 0
        var digits = 0
        formatted.forEachIndexed { i, c ->
            if (c.isDigit()) {
                digits++
                if (digits == offset) return i + 1
            }
        }
        return formatted.length
    }

    /** formatted 기준 커서 인덱스 → 원본(digits) 인덱스. */
    fun transformedToOriginal(formatted: String, offset: Int): Int {
        val limit = offset.coerceIn(0, formatted.length)
        return formatted.take(limit).count(Char::isDigit)
    }
}
