package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** 생성 요청 본문: 새 기록 묶음. */
@Serializable
data class RecordsCreateBody(val records: List<WireRecordCreate>)
