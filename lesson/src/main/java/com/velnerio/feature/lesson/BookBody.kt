/*
 * Serializable body with an id, a Long start time and an optional note, which is null when absent
 * from the input.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class BookBody(
    val id: String,
    val startAt: Long,
    val note: String? = null,
)
