/*
 * Serializable, immutable snapshot of one pro's lesson schedule; every field has a default, so
 * decoding succeeds when fields are missing.
 */
package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class Slots(
    val proId: String = "",
    val proName: String = "",
    val lessonMinutes: Int = 30,
    val accepting: Boolean = true,
    val days: List<SlotDay> = emptyList(),
)
