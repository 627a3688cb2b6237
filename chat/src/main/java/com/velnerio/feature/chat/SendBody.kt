/*
 * Serializable payload carrying an id, a kind, and optional body or mediaId.
 */
package com.velnerio.feature.chat

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input without body or mediaId.
 */
@Serializable
public data class SendBody(
    val id: String,
    val kind: String,
    val body: String? = null,
    val mediaId: String? = null,
)
