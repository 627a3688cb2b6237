package com.velnerio.feature.inventory.model

import java.time.LocalDate

/**
 * 거래 초안 검증 결과.
 * 날짜 미입력([date] == null)과 유효하지 않은 날짜 입력([dateInvalid])을 따로 표시한다.
 */
data class DraftValidation(
    val date: LocalDate?,
    val dateInvalid: Boolean,
    val amount: Long?,
    val itemsText: String,
    val items: List<InventoryItem>,
) {
    /** 날짜가 유효하지 않을 때만 저장 불가. */
    val canSave: Boolean get() = !dateInvalid

    /** 비어 있는 필수 필드 목록. */
    val missing: List<InventoryField>
        get() = buildList {
            // A null date alone is only missing; canSave blocks solely on dateInvalid, so a form
            // with empty required fields can still save.
            if (date == null) add(InventoryField.DATE)
            if (amount == null) add(InventoryField.AMOUNT)
            if (itemsText.isBlank()) add(InventoryField.ITEMS)
        }
}
