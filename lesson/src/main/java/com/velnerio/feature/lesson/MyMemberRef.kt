/*
 * Serializable immutable member reference; its defaults let decoding proceed when fields are
 * absent.
 */
package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Serializable
@Immutable
data class MyMemberRef(
    val id: String = "",
    val mainPro: MainProRef? = null
)
