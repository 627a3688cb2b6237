package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/** Ответ на запись — записи, единичная запись и остатки по позициям. */
@Serializable
data class RecordWriteResponse(
    val records: List<WireRecord> = emptyList(), // записи
    val record: WireRecord? = null,              // единичная запись
    val stock: List<WireStock> = emptyList(),    // остатки
    val seq: Long = 0L,
)
