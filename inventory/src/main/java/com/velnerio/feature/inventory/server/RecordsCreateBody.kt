package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** Тело запроса создания: пачка записей учёта. */
@Serializable
data class RecordsCreateBody(val records: List<WireRecordCreate>)
