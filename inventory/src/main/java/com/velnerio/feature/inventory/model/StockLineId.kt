/*
 * Identifies an item line by category, key and unit alone.
 */
package com.velnerio.feature.inventory.model

data class StockLineId(
    val category: InventoryCategory,
    val key: String,
    val unit: String,
) {
    val generic: Boolean get() = unit == InventoryItem.DEFAULT_UNIT
}
