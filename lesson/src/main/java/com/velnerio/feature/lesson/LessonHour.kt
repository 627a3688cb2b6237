package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/** 一段课表时段：周几 + 起止分钟数。 */
@Serializable
@Immutable
data class LessonHour(
    val weekday: Int,
    val startMin: Int,
    val endMin: Int,
)
