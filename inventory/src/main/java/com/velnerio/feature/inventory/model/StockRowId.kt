package com.velnerio.feature.inventory.model

/** Identity of a stock row. */
data class StockRowId(val category: InventoryCategory, val key: String, val unit: String)
