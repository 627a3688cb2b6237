/*
 * Defines the three recognizable field kinds, each with a Korean display label.
 */
package com.velnerio.feature.inventory.model

import kotlinx.serialization.Serializable

/** 인식 대상 필드 종류. */
@Serializable
enum class InventoryField(val label: String) {
    DATE("날짜"),
    AMOUNT("금액"),
    ITEMS("품목"),
}
