/*
 * Immutable serializable person record; every field has a default, so linked is true when absent.
 */
package com.velnerio.feature.chat

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

@Immutable
@Serializable
data class Person(
    val id: String = "",
    val name: String = "",
    val linked: Boolean = true,
)
