package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** 기록 쓰기 응답 — 기록들, 기록 한 건, 품목별 재고. */
@Serializable
data class RecordWriteResponse(
    val records: List<WireRecord> = emptyList(), // 기록들
    val record: WireRecord? = null,              // 기록 한 건
    val stock: List<WireStock> = emptyList(),    // 재고
    val seq: Long = 0L,
)
