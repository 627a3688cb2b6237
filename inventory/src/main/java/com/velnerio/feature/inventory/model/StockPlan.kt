package com.velnerio.feature.inventory.model

/**
 * The rows that have to change: full rows to write, rows to delete, and links.
 */
data class StockPlan(
    val upserts: List<StockItem>,
    val deletes: List<StockItem>,
    val links: List<StockLink>
)
