/*
 * Holds one inventory record whose item list, unless given, is built from its text, and whose date
 * falls back to its creation time.
 */
package com.velnerio.feature.inventory.model

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class InventoryRecord(
    val id: Long = 0L,
    val date: LocalDate?,
    val totalAmount: Long?,
    val itemsText: String,
    val items: List<InventoryItem> = ItemsText.parse(itemsText),
    val category: InventoryCategory = InventoryCategory.DEFAULT,
    val memo: String = "",
    val imagePath: String,
    val regions: InventoryRegions = InventoryRegions(),
    val aiProvider: String? = null,
    val aiModel: String? = null,
    val rawAiJson: String? = null,
    val edited: Boolean = false,
    val createdAt: Long,
    val updatedAt: Long,
    val syncState: RecordSyncState? = null
) {
    /**
     * With no date, reads createdAt as epoch milliseconds and takes its day in the given zone, so
     * results can differ by zone.
     */
    fun effectiveDate(zone: ZoneId = ZoneId.systemDefault()): LocalDate =
        date ?: Instant.ofEpochMilli(createdAt).atZone(zone).toLocalDate()

    /**
     * Items with a blank name are not counted.
     */
    val itemCount: Int get() = items.count { it.name.isNotBlank() }
}
