package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.YearMonth

/**
 * 같은 월에 작성된 계약들. (년도 + 월) 단위.
 */
data class MonthGroup(
    /** 어느 월의 그룹인지. */
    val month: YearMonth,
    /** 그 월에 작성된 계약서들. */
    val contracts: List<ContractRecord>,
) {
    /** 그 월의 계약 건수. */
    val count: Int get() = contracts.size

    /**
     * 그 월의 총 결제 금액 (원).
     * `amount` 가 null 인 계약은 0 으로 취급 → 합계에서 제외.
     */
    val totalAmount: Long get() = contracts.sumOf { it.amount ?: 0L }

    /** 안정 키 — yyyy-MM. */
    val key: String get() = month.toString()
}
