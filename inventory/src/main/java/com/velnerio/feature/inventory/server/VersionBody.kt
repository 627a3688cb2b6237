/*
 * Serializable body carrying a single version number.
 */
package com.velnerio.feature.inventory.server

import kotlinx.serialization.Serializable

/**
 * With no default, decoding fails if version is absent.
 */
@Serializable
internal data class VersionBody(val version: Long)
