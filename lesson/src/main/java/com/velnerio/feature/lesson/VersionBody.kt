/*
 * Serializable wrapper that carries a single Long version number as a body.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable
data class VersionBody(val version: Long)
