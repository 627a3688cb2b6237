/*
 * Serializable body with a required version and an optional reason that defaults to null.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class ReasonBody(val version: Long, val reason: String? = null)
