/*
 * Serializable settings record holding a version, lesson timing limits, an accepting flag and
 * lesson hours.
 */
package com.velnerio.feature.lesson

import kotlinx.serialization.Serializable

/**
 * Property names are the serialized keys.
 */
@Serializable
data class SettingsBody(
    val version: Long,
    val lessonMinutes: Int,
    val cancelCutoffHours: Int,
    val minLeadMinutes: Int,
    val windowDays: Int,
    val accepting: Boolean,
    val hours: List<LessonHour>,
)
