package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.ContractRecord
import com.velnerio.feature.contract.data.PaymentMethod

/**
 * 계약 메모에서 수단별 결제 금액을 파싱한다.
 *
 * **보수적으로 동작**: 확신이 가는 수단+금액 쌍만 채우고, 불확실하면 아무것도 채우지 않는다.
 * 오채움보다 무채움이 낫다.
 * - 환불/할인/취소/이전 계약 맥락의 금액은 건너뜀
 * - 같은 수단에 서로 다른 금액이 나오면 전체를 건너뜀
 */
object PaymentSplit {

    /** 이보다 작은 금액은 결제 금액으로 보지 않음. */
    const val MIN_AMOUNT = 1000L

    /** 합계 불일치 안내 문구의 앞부분. */
    const val MISMATCH_HINT_PREFIX = "결제 금액 합계"

    fun mismatchHint(sum: Long): String =
        "$MISMATCH_HINT_PREFIX(${KoreanFormat.won(sum)})가 금액과 달라요"

    /** 금액 앞뒤에 이 단어가 있으면 결제 맥락이 아님 — 그 금액은 건너뜀. */
    private val skipWords = listOf("환불", "할인", "취소", "지난", "이전", "전 계약", "전계약")

    /** [skipWords]를 찾을 매치 앞/뒤 문자 수. */
    private const val CONTEXT_BEFORE = 8
    private const val CONTEXT_AFTER = 6

    /**
     * 수단별 인식 패턴. 긴 것(복합어)부터 먼저 매칭해야 "카드"가 "신용카드"의
     * 앞부분만 잘라 먹지 않음 — [pair]의 교체 순서를 이 리스트 순서로 고정.
     */
    private val methodWords = listOf(
        "신용카드" to PaymentMethod.CARD,
        "체크카드" to PaymentMethod.CARD,
        "카드" to PaymentMethod.CARD,
        "현금" to PaymentMethod.CASH,
        "계좌이체" to PaymentMethod.TRANSFER,
        "무통장입금" to PaymentMethod.TRANSFER,
        "무통장" to PaymentMethod.TRANSFER,
        "이체" to PaymentMethod.TRANSFER,
        "송금" to PaymentMethod.TRANSFER,
        "상품권" to PaymentMethod.OTHER,
        "기타" to PaymentMethod.OTHER,
    )

    private val pair = Regex(
        "(" + methodWords.joinToString("|") { Regex.escape(it.first) } + ")" +
            // 금액: 천 단위 구분 숫자 또는 일반 숫자, 소수부는 만/천 앞에서만 허용.
            // 앞뒤로 -/. 와 숫자가 이어지는 날짜·전화번호 조각은 금액으로 보지 않음.
            // 개월/회/명 등 횟수·수량 단위가 뒤따르면 금액이 아님.
            "\\s*[:：=\\-]?\\s*(?<!\\d[-/.])((?:\\d{1,3}(?:,\\d{3})+|\\d+)(?!\\d|,\\d)(?:\\.\\d+(?=\\s*[만천]))?(?![-/.]\\d)(?:\\s*만(?:\\s*\\d{1,4})?(?:\\s*천)?|\\s*천)?)(?!\\s*(?:개월|개|회|번|명|일|년|시|%|장|박스|병))\\s*원?",
    )

    /**
     * [text]에서 수단별 금액을 뽑아낸다. 확신할 수 있는 경우에만 반환.
     * @return 수단(인식된 것만) → 금액(원). 채울 게 없거나 모호하면 null.
     */
    fun parse(text: String?): Map<PaymentMethod, Long>? {
        if (text.isNullOrBlank()) return null
        val found = mutableMapOf<PaymentMethod, Long>()
        for (m in pair.findAll(text)) {
            // Group 1 is always one of the alternation words taken verbatim from methodWords, so
            // this lookup cannot fail.
            val method = methodWords.first { it.first == m.groupValues[1] }.second
            val amount = parseAmount(m.groupValues[2]) ?: continue
            if (amount < MIN_AMOUNT) continue
            val before = text.substring(
                (m.range.first - CONTEXT_BEFORE).coerceAtLeast(0),
                m.range.first,
            )
            val after = text.substring(
                m.range.last + 1,
                (m.range.last + 1 + CONTEXT_AFTER).coerceAtMost(text.length),
            )
            // The context windows exclude the matched text itself, so a skip word must sit within
            // 8 chars before or 6 chars after the method+amount pair.
            if (skipWords.any { it in before || it in after }) continue
            val prev = found[method]
            // A repeat of the same amount for one method is tolerated; only a differing amount
            // aborts the whole parse.
            if (prev != null && prev != amount) return null // 같은 수단에 모순된 값 — 전체 포기
            found[method] = amount
        }
        if (found.isEmpty()) return null
        return sortedByMethod(found)
    }

    /**
     * 한국어 금액 표기를 정수 원으로 변환한다. "1.5만", "2만5천", "1.5천" 같은 만/천 표기는
     * 여기서 처리하고, 그 외 소수점이 남은 표기는 null, 나머지는
     * [KoreanFormat.parseAmount]에 맡긴다.
     */
    internal fun parseAmount(token: String): Long? {
        // Spaces and thousands separators are removed first so "2 만 5 천" and "1,000" reach the
        // patterns below as "2만5천" and "1000".
        val t = token.replace(" ", "").replace(",", "")
        val man = Regex("""^(\d+(?:\.\d+)?)만(\d{1,4})?(천)?$""").matchEntire(t)
        if (man != null) {
            val base = man.groupValues[1].toDoubleOrNull() ?: return null
            // Decimal 만 values round to the nearest won after scaling, e.g. "1.5만" gives 1.5 ×
            // 10000 = 15000, and "2만5천" gives 20000 + 5 × 1000 = 25000.
            val man10k = Math.round(base * 10000)
            val rest = man.groupValues[2].toLongOrNull() ?: 0
            val rest1k = if (man.groupValues[3].isNotEmpty()) rest * 1000 else rest
            return man10k + rest1k
        }
        val thou = Regex("""^(\d+(?:\.\d+)?)천$""").matchEntire(t)
        if (thou != null) return thou.groupValues[1].toDoubleOrNull()?.let { Math.round(it * 1000) }
        // A decimal point without a following 만 or 천 is not treated as a won amount.
        if (t.contains('.')) return null
        return KoreanFormat.parseAmount(t)
    }

    /**
     * 메모에서 파싱한 수단이 [methods]와 정확히 같고 금액 합계가 [total]과 같을 때만
     * 수단별 금액을 반환한다. 그 외에는 null.
     */
    fun derive(
        notes: String?,
        methods: Set<PaymentMethod>,
        total: Long?,
    ): Map<PaymentMethod, Long>? {
        if (total == null || total <= 0 || methods.isEmpty()) return null
        val parsed = parse(notes) ?: return null
        // Every parsed method must match the selected set exactly; an extra or missing method
        // yields no split.
        if (parsed.keys != methods) return null
        // With total 50000, a split of card 30000 and cash 20000 is accepted, while 30000 and
        // 10000 gives null.
        return parsed.takeIf { it.values.sum() == total }
    }

    /** 현재 결제수단에 해당하는 저장된 금액이 있으면 그대로, 없으면 메모에서 유도한 값(없으면 빈 맵). */
    fun effective(record: ContractRecord): Map<PaymentMethod, Long> {
        // Stored amounts for methods no longer selected are ignored; derivation from notes runs
        // only when none remain.
        val stored = record.paymentAmounts.filterKeys { it in record.paymentMethods }
        return stored.ifEmpty {
            derive(record.notes, record.paymentMethods, record.amount) ?: emptyMap()
        }
    }

    /**
     * An empty map gives null rather than 0, so callers can tell "no amounts" apart from a zero
     * total.
     */
    fun sum(amounts: Map<PaymentMethod, Long>): Long? =
        amounts.values.takeIf { it.isNotEmpty() }?.sum()

    /**
     * 합계가 [total]과 다르거나 [total]이 없으면 합계 문구를 반환한다.
     * 금액이 없거나 합계가 일치하면 null.
     */
    fun mismatchLine(amounts: Map<PaymentMethod, Long>, total: Long?): String? {
        val sum = sum(amounts) ?: return null
        // A missing total counts as a mismatch, so the sum line is still shown.
        return if (total == null || sum != total) "합계 ${KoreanFormat.won(sum)}" else null
    }

    /** [mismatchLine]이 문구를 낼 때 true. */
    fun mismatches(amounts: Map<PaymentMethod, Long>, total: Long?): Boolean =
        mismatchLine(amounts, total) != null

    /**
     * The result follows PaymentMethod declaration order, not the order the methods appear in the
     * notes.
     */
    private fun sortedByMethod(map: Map<PaymentMethod, Long>): Map<PaymentMethod, Long> =
        map.entries.sortedBy { it.key.ordinal }.associate { it.key to it.value }
}
