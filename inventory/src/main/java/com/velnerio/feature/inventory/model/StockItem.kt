/*
 * One stored stock row: rowId keys it by category, key and unit, and quantityText joins the
 * formatted quantity with the unit.
 */
package com.velnerio.feature.inventory.model

import java.time.LocalDate

/** 재고 한 행. */
data class StockItem(
    val id: Long = 0L,
    val category: InventoryCategory,
    val key: String,
    val name: String,
    val quantity: Double,
    val unit: String,
    val lastInDate: LocalDate? = null,
    val updatedAt: Long = 0L,
) {
    val rowId: StockRowId get() = StockRowId(category, key, unit)
    val quantityText: String get() = ItemsText.quantityText(quantity) + unit
}
