/*
 * Wraps a ProInfo list for serialization; a missing items field decodes as an empty list.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable data class ProsEnvelope(val items: List<ProInfo> = emptyList())
