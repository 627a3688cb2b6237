/*
 * Holds one parsed record (date, total, one category, items, regions and the fields that need
 * review) and turns it into a RecordDraft. toDraft builds a memo note and reads itemsText, which
 * formats the items through ItemsText.
 */
package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory
import com.velnerio.feature.inventory.model.InventoryField
import com.velnerio.feature.inventory.model.InventoryItem
import com.velnerio.feature.inventory.model.InventoryRegions
import com.velnerio.feature.inventory.model.ItemsText
import com.velnerio.feature.inventory.model.RecordDraft
import java.time.LocalDate

/**
 * 파싱 결과를 여러 경로가 공유하는 중간 표현.
 * 도메인 [RecordDraft]로 변환해 등록 화면에 얹는다.
 */
data class ExtractedRecord(
    val date: LocalDate?,
    val totalAmount: Long?,
    val category: InventoryCategory,
    val items: List<ExtractedItem>,
    val regions: InventoryRegions,
    val needsReview: Set<InventoryField>,
    /** 분할 설명 문구. 있으면 메모에 함께 넣는다. */
    val splitNote: String? = null,
) {
    fun toDraft(supplier: String? = null): RecordDraft {
        // Null parts are dropped before joining. A supplier of "A" with splitNote "B" gives "거래처:
        // A · B"; if both are null the note is an empty string.
        val note = listOfNotNull(supplier?.let { "거래처: $it" }, splitNote).joinToString(" · ")
        // Arguments are positional, so their order must match the parameter list of fromValues.
        return RecordDraft.fromValues(
            date, totalAmount,
            itemsText,
            note,
            regions,
            needsReview,
            category,
        )
    }

    /** 품목 목록을 문자열로 만든 것. */
    val itemsText: String
        get() = ItemsText.format(
            items.map { InventoryItem(it.name, it.quantity,
                if (it.quantity == null) "" else ItemsText.unitOrDefault(it.unit)) }
        )
}
