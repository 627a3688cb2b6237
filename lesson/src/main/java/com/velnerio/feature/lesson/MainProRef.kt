package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * One row in a lesson's Pro roster: the Pro's id and display name.
 * Both fields default to an empty string when absent.
 */
@Immutable
@Serializable
data class MainProRef(
    val id: String = "",
    val name: String = "",
)
