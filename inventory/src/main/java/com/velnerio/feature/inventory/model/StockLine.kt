/*
 * One item line with its quantity. It is generic when its unit is the default unit.
 */
package com.velnerio.feature.inventory.model

/** 품목 한 줄과 그 수량. */
data class StockLine(
    val category: InventoryCategory,
    val key: String,
    val name: String,
    val quantity: Double,
    val unit: String,
) {
    val generic: Boolean get() = unit == InventoryItem.DEFAULT_UNIT
}
