/*
 * Serializable id, startAt and memberId; with no defaults, decoding requires every field.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class ProBookBody(
    val id: String,
    val startAt: Long,
    val memberId: String
)
