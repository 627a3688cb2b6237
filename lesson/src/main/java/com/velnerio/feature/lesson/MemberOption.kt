package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * One selectable member in a picker. Only `id` is required; `linked` tells
 * whether the member is already linked.
 */
@Immutable
@Serializable
data class MemberOption(
    val id: String,
    val name: String = "",
    val phone: String? = null,
    val level: String? = null,
    val linked: Boolean = false,
)
