package com.velnerio.feature.contract.domain

import com.velnerio.feature.contract.data.ContractRecord
import java.time.YearMonth
import java.time.ZoneId

/**
 * 계약 목록을 유효 날짜의 월별로 묶는다. 묶음 안은 최신순이고, 묶음은 최근 월부터 놓인다.
 */
object ContractMonths {

    /**
     * Sorting before groupBy keeps each month's list newest first, since groupBy keeps encounter
     * order.
     */
    fun group(contracts: List<ContractRecord>, zone: ZoneId = ZoneId.systemDefault()): List<MonthGroup> =
        contracts.sortedWith(ContractRecord.newestFirst)
            .groupBy { YearMonth.from(it.effectiveDate(zone)) }
            .map { MonthGroup(it.key, it.value) }
            .sortedByDescending { it.month }
}
