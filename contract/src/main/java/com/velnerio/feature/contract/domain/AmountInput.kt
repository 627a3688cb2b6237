package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat

/**
 * 계약금 입력창의 순수 변환 로직 (입력 중 자동 콤마 + 한글 단위 풀이).
 *
 * 저장은 원시 자릿수(원 단위), 콤마로 묶음은 [group]이 화면에 보여 줄 때만 쓴다.
 * [koreanReading]은 억·만 단위로 끊어 읽어 자릿수 실수를 잡아 준다.
 */
object AmountInput {

    /** 사용자가 칠 수 있는 최대 자릿수 (13자리 = 9,999,999,999,999원 < Long.MAX). */
    const val MAX_DIGITS = 13

    /** 입력에서 숫자만 남기고 앞자리 0을 제거한 **원시 자릿수 문자열**. 빈 입력 → "". */
    fun sanitize(input: String): String {
        // Capping at 13 digits keeps any accepted value below Long.MAX_VALUE, so later toLong
        // calls cannot overflow.
        val digits = input.filter { it.isDigit() }.take(MAX_DIGITS)
        if (digits.isEmpty()) return ""
        // "000" collapses to "0" rather than "", so a typed zero stays distinct from an empty
        // field.
        val trimmed = digits.trimStart('0')
        return if (trimmed.isEmpty()) "0" else trimmed
    }

    /**
     * 원시 자릿수를 **콤마로 묶어** 표시용 문자열로. `1500000` → `"1,500,000"`.
     * [KoreanFormat.number]에 위임. 빈 입력 → "".
     */
    fun group(digits: String): String {
        val d = digits.filter { it.isDigit() }
        if (d.isEmpty()) return ""
        // Up to 18 digits still fits a Long; longer or unparsable input is shown ungrouped instead
        // of failing.
        val value = d.take(MAX_DIGITS + 5).toLongOrNull() ?: return d // 극단값은 그대로
        return KoreanFormat.number(value)
    }

    /**
     * 금액(원)을 억·만 단위로 끊어 읽는다. 예 1,800,000 → `"180만원"`. 0 이하 → `"0원"`.
     */
    fun koreanReading(amount: Long): String {
        if (amount <= 0L) return "0원"
        val eok = amount / 100_000_000L
        // Takes the part below one eok and then whole man, e.g. 123,456,789 gives 1억, 2345만, 6789.
        val man = amount % 100_000_000L / 10_000L
        val rest = amount % 10_000L
        val parts = buildList {
            if (eok > 0L) add(KoreanFormat.number(eok) + "억")
            if (man > 0L) add(KoreanFormat.number(man) + "만")
            if (rest > 0L) add(KoreanFormat.number(rest))
        }
        return parts.joinToString(" ") + "원"
    }
}
