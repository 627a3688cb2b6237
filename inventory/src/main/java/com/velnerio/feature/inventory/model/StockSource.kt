package com.velnerio.feature.inventory.model

import java.time.LocalDate
import java.time.ZoneId

/**
 * What a record contributes to the stock, split off the record itself.
 */
data class StockSource(val category: InventoryCategory, val itemsText: String?, val date: LocalDate?) {
    companion object {
        /**
         * The date is resolved in the given zone, so the same record can fall on different days
         * under different zones.
         */
        fun of(record: InventoryRecord, zone: ZoneId = ZoneId.systemDefault()): StockSource =
            StockSource(record.category, record.itemsText, record.effectiveDate(zone))
    }
}
