/*
 * Serializable wrapper for a list of lesson blocks; decoding input that lacks items yields an
 * empty list.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

@Serializable data class BlocksEnvelope(val items: List<LessonBlock> = emptyList())
