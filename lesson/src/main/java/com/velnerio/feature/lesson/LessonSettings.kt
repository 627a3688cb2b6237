package com.velnerio.feature.lesson

import androidx.compose.runtime.Immutable
import kotlinx.serialization.Serializable

/**
 * A pro's lesson booking settings.
 */
@Serializable
@Immutable
data class LessonSettings(
    val proId: String = "",
    val lessonMinutes: Int = 30,
    val cancelCutoffHours: Int = 24,
    val minLeadMinutes: Int = 60,
    val windowDays: Int = 28,
    val accepting: Boolean = true,
    val hours: List<LessonHour> = emptyList(),
    val version: Long = 0L,
)
