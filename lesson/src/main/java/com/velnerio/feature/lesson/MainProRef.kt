package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * A member's main pro: the pro's id and display name.
 * Both fields default to an empty string when absent.
 */
@Immutable
@Serializable
data class MainProRef(
    val id: String = "",
    val name: String = "",
)
