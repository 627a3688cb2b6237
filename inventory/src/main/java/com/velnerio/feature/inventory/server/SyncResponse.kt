package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/**
 * Server sync response. Every member is optional and falls back to its declared
 * default when absent from the payload.
 */
@Serializable
internal data class SyncResponse(
    val seq: Long = 0,
    val more: Boolean = false,
    val reset: Boolean = false,
    val records: List<WireRecord> = emptyList(),
    val stock: List<WireStock> = emptyList(),
    val categories: List<WireCategory> = emptyList(),
)
