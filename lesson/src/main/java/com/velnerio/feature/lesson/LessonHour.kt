package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** One working window: ISO weekday and start/end minutes of the day. */
@Serializable
@Immutable
data class LessonHour(
    val weekday: Int,
    val startMin: Int,
    val endMin: Int,
)
