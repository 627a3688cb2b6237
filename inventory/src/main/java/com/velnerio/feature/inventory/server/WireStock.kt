package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.serialization.Serializable

/** 서버 Stock 계약. id 외 필드는 기본값을 둔다. */
@Serializable
data class WireStock(
    val id: String,
    val category: String = InventoryCategory.DEFAULT.name,
    val name: String = "",
    val quantity: Double = 0.0,
    val unit: String = "개",
    val lastInDate: String? = null,
    val updatedAt: Long = 0,
    val version: Long = 1,
    val seq: Long = 0,
    val deleted: Boolean = false,
)
