package com.velnerio.feature.inventory.ai

import com.velnerio.feature.inventory.model.InventoryCategory

/** OCR/AI가 추출한 품목 1건. */
data class ExtractedItem(
    val name: String,
    val quantity: Double?,
    val unit: String?,
    val lineIds: List<String>,
    /** 이 품목이 속한 카테고리. 지정되지 않으면 DEFAULT. */
    val category: InventoryCategory = InventoryCategory.DEFAULT,
    /** 품목 금액(없으면 null). */
    val amount: Long? = null,
)
