package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** A time the pro has blocked from booking. */
@Serializable
@Immutable
data class LessonBlock(val id: String, val startAt: Long, val endAt: Long, val reason: String? = null)

/** `{"block":{…}}`: the block just created. */
@Serializable
data class BlockCreated(val block: LessonBlock)

/** Create body for a block under a client-chosen id. */
@Serializable
data class BlockBody(val id: String, val startAt: Long, val endAt: Long, val reason: String? = null)
