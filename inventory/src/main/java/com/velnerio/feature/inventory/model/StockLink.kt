/*
 * Ties a record to a quantity of an item line. rowId may be null.
 */
package com.velnerio.feature.inventory.model

data class StockLink(
    val recordId: Long,
    val rowId: Long?,
    val line: StockLineId,
    val quantity: Double,
)
