/*
 * Stores up to three optional normalized rectangles for a photo's date, amount and items,
 * addressable by InventoryField through get and with.
 */
package com.velnerio.feature.inventory.model

import com.velnerio.core.common.NormRect
import kotlinx.serialization.Serializable

/**
 * 재고 기록 사진에서 [날짜][금액][품목] 을 읽은 정규화 영역.
 * 지정되지 않은 영역은 null 이다.
 */
@Serializable
data class InventoryRegions(
    val date: NormRect? = null,
    val amount: NormRect? = null,
    val items: NormRect? = null,
) {
    /**
     * The when has no else branch, so a new InventoryField constant breaks compilation until this
     * and with handle it.
     */
    operator fun get(field: InventoryField): NormRect? = when (field) {
        InventoryField.DATE -> date
        InventoryField.AMOUNT -> amount
        InventoryField.ITEMS -> items
    }

    /**
     * Returns a copy and leaves this instance unchanged; passing null clears that region.
     */
    fun with(field: InventoryField, rect: NormRect?): InventoryRegions = when (field) {
        InventoryField.DATE -> copy(date = rect)
        InventoryField.AMOUNT -> copy(amount = rect)
        InventoryField.ITEMS -> copy(items = rect)
    }
}
