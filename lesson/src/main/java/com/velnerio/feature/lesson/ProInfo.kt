package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** Basic pro info. */
@Serializable
@Immutable
data class ProInfo(
    val id: String,
    val name: String = "",
    val memberCount: Int = 0,
    val accepting: Boolean = true,
)
