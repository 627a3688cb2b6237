package com.velnerio.feature.inventory.model

/** 합계 (건수는 항상, 금액은 입력된 기록만). */
data class InventoryTotals(
    val count: Int,
    val totalAmount: Long,
    /** 금액 칸이 비어 합계에서 빠진 기록 수. */
    val missingAmountCount: Int = 0,
) {
    companion object {
        /**
         * All-zero totals for a section or list with no records.
         */
        val EMPTY = InventoryTotals(0, 0L, 0)
    }
}
