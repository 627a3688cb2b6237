package com.velnerio.feature.inventory.server

import com.velnerio.feature.inventory.model.InventoryCategory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** 서버 Record 계약. id 외 필드는 기본값을 둔다. [regions] 는 [InventoryWireMapping.regionsToWire] 모양이다. */
@Serializable
data class WireRecord(
    val id: String,
    val version: Long = 1,
    val date: String? = null,
    val category: String = InventoryCategory.DEFAULT.name,
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val edited: Boolean = false,
    val needsReview: List<String> = emptyList(),
    val regions: JsonObject? = null,
    val updatedAt: Long = 0,
    val seq: Long = 0,
    val deleted: Boolean = false,
)

/** 새 기록 한 건. [WireRecord] 에서 서버가 매기는 version·seq·deleted 를 뺀 모양. */
@Serializable
data class WireRecordCreate(
    val id: String,
    val date: String? = null,
    val category: String = InventoryCategory.DEFAULT.name,
    val totalAmount: Long? = null,
    val memo: String = "",
    val itemsText: String? = null,
    val lines: List<WireLine> = emptyList(),
    val edited: Boolean = false,
    val needsReview: List<String> = emptyList(),
    val regions: JsonObject? = null,
    val updatedAt: Long = 0,
)

/** 기록의 품목 한 줄. */
@Serializable
data class WireLine(val lineId: String, val name: String, val qty: Double, val unit: String = "개")

/** 카테고리: enum 이름과 라벨. */
@Serializable
data class WireCategory(val name: String, val label: String = "")
