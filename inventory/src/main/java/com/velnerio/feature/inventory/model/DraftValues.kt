package com.velnerio.feature.inventory.model

import java.time.LocalDate

/** 폼 입력의 값 스냅샷. */
data class DraftValues(
    val date: LocalDate?,
    val amount: Long?,
    val itemsText: String,
    val category: InventoryCategory = InventoryCategory.DEFAULT,
)
