package com.velnerio.feature.inventory.model

/** 재고 품목 한 개. */
data class InventoryItem(
    val name: String,
    /** 수량. 알 수 없으면 null. */
    val quantity: Double? = null,
    /** 수량 단위. 기본값은 [DEFAULT_UNIT]. */
    val unit: String = DEFAULT_UNIT,
) {
    /**
     * A blank unit string is kept as given; only an omitted unit falls back to this default.
     */
    companion object {
        /** 기본 단위. */
        const val DEFAULT_UNIT = "개"
    }
}
