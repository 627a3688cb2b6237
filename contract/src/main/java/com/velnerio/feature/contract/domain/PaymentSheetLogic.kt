package com.velnerio.feature.contract.domain

import com.velnerio.core.common.KoreanFormat
import com.velnerio.feature.contract.data.PaymentMethod

/**
 * PaymentSheet 의 순수 계산 로직 (compose 무관 → JVM 단위 테스트 가능).
 *
 * 결제 합계 문구·잔액 자동계산 규칙을 한 곳에서 관리한다.
 */
object PaymentSheetLogic {

    /**
     * 체크된 수단별 입력 금액 (숫자만 추출, 0 보다 큰 값만).
     */
    fun amounts(
        checked: Set<PaymentMethod>,
        typed: Map<PaymentMethod, String>,
    ): Map<PaymentMethod, Long> = checked
        .sortedBy { it.ordinal }   // 수단 선언 순
        .mapNotNull { m ->
            typed[m]?.filter { it.isDigit() }?.toLongOrNull()?.takeIf { it > 0L }?.let { m to it }
        }
        .toMap()

    /**
     * "합계 X / 계약 금액 Y" (총합 없으면 "합계 X") 라벨.
     * [PaymentSplit.sum] 이 null 이면 null.
     */
    fun summary(
        checked: Set<PaymentMethod>,
        typed: Map<PaymentMethod, String>,
        total: Long?,
    ): String? {
        // No positive amount entered means no summary at all, not "합계 0".
        val sum = PaymentSplit.sum(amounts(checked, typed)) ?: return null
        return if (total != null) "합계 ${KoreanFormat.won(sum)} / 계약 금액 ${KoreanFormat.won(total)}"
        else "합계 ${KoreanFormat.won(sum)}"
    }

    /**
     * 잔액 자동계산 — 계약 금액이 있고 수단 2개 이상 체크, 금액이 비어 있는 요소가 정확히 1개일 때
     * (입력된 금액 합계 + null 금액 요소 = 계약 금액)의 차액을 그 요소에 제안한다.
     * 제안할 게 없으면 null.
     */
    fun remainder(
        checked: Set<PaymentMethod>,
        typed: Map<PaymentMethod, String>,
        total: Long?,
    ): Pair<PaymentMethod, Long>? {
        // Needs a positive contract total and at least two checked methods; one method has nothing
        // to split.
        if (total == null || total <= 0 || checked.size < 2) return null
        val filled = amounts(checked, typed)
        val empty = checked.filter { it !in filled }
        // Suggest only when exactly one checked method lacks a positive amount; zero or several
        // empties are ambiguous.
        if (empty.size != 1) return null
        val rest = total - filled.values.sum()
        // Total 100000 with 70000 filled suggests 30000; an exact or over-filled total suggests
        // nothing.
        return if (rest > 0) empty.first() to rest else null
    }
}
