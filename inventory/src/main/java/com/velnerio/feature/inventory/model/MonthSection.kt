/*
 * Bundles one month's records and totals, deriving its key and title from the month.
 */
package com.velnerio.feature.inventory.model

import com.velnerio.core.common.KoreanFormat
import java.time.YearMonth

/** 보관 화면의 월별 섹션. */
data class MonthSection(
    val month: YearMonth,
    val records: List<InventoryRecord>,
    val totals: InventoryTotals,
) {
    /**
     * Uses YearMonth's ISO year-month text, so two sections for the same month share a key.
     */
    val key: String get() = "month-$month"

    val title: String get() = KoreanFormat.yearMonth(month.year, month.monthValue)
}
